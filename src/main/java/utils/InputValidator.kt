package utils

import android.content.Context
import com.enel.mobile.nexo.R

/** Form checks, and the string that tells the user what a server error message means. */
object InputValidator {
    fun isEmpty(text: String?) = text.isNullOrBlank()

    // The rule form_invalid_password_info states: 8 characters or more, with a letter and a digit
    fun isValidPassword(password: String) =
        password.length >= 8 && password.any { it.isLetter() } && password.any { it.isDigit() }

    fun errorStringId(context: Context?, serverMessage: String?): Int = when (serverMessage) {
        "unknown account", "wrong password" -> R.string.invalid_login
        "wrong code" -> R.string.error_wrong_code
        "account exists" -> R.string.error_account_exists
        "passwords differ" -> R.string.auth_validation_password_unmatch
        else -> R.string.error_general
    }
}
