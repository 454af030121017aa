/*
 * Builds the login form and wires two buttons to server calls made under one loading overlay. The
 * login button needs both fields. It calls AuthRepository.login, stores the e-mail and token in
 * the preferences, and opens the code screen with the answer's channel, token and change-password
 * flag. The forgot-password button needs only the e-mail and opens the sent screen with its
 * channel. filled reports the first empty field through the activity, and call turns any
 * ApiException into an error on the e-mail field.
 */
package app.login.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import api.ApiException
import auth.AuthRepository
import com.enel.mobile.nexo.R
import com.nordelia.viva.login.LoginActivity
import util.PreferenceStore
import utils.CoroutineRunner
import utils.InputValidator

/** LoginActivity's first screen: e-mail and password lead to the code screen; or a temporary password is sent. */
class LoginFragment : Fragment() {
    /**
     * Kept after onCreateView because showFieldError needs the root view for both field errors and
     * server errors.
     */
    private lateinit var root: ViewGroup
    private lateinit var emailEditText: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_login, container, false) as ViewGroup
        emailEditText = root.findViewById(R.id.email_edittext)
        val passwordEditText = root.findViewById<EditText>(R.id.password_edittext)
        val activity = activity as LoginActivity
        activity.setToolbarTitle(getString(R.string.login_title), false)
        // If there are no arguments or no such key, setText(null) leaves the field empty.
        emailEditText.setText(arguments?.getString("registeredEmail"))

        root.findViewById<Button>(R.id.login_button).setOnClickListener {
            // The e-mail is read at click time, so later edits during the call do not change what
            // is stored.
            val email = emailEditText.text.toString()
            if (filled(emailEditText, passwordEditText)) call {
                // No token is passed, so login goes out without an Authorization header.
                val answer = AuthRepository().login(email, passwordEditText.text.toString(), null)
                PreferenceStore.putString(context, "email", email)
                PreferenceStore.putString(context, "token", answer.token)
                activity.showFragment(AuthenticateFragment().apply {
                    arguments = bundleOf(
                        "isEmail" to answer.isEmail, "token" to answer.token, "isChangePassword" to answer.isChangePassword
                    )
                }, true)
            }
        }
        root.findViewById<Button>(R.id.forgot_password_button).setOnClickListener {
            if (filled(emailEditText)) call {
                val answer = AuthRepository().forgotPassword(emailEditText.text.toString())
                activity.showFragment(TemporaryPasswordSentFragment().apply {
                    arguments = bundleOf("isEmail" to answer.isEmail)
                }, true)
            }
        }
        return root
    }

    private fun filled(vararg fields: EditText): Boolean {
        // When no field is empty the check passes at once; otherwise only the first empty field is
        // reported, and its result decides.
        val empty = fields.firstOrNull { InputValidator.isEmpty(it.text.toString()) } ?: return true
        return (activity as LoginActivity).showFieldError(empty, root, getString(R.string.required_field))
    }

    // Runs a server call under the loading overlay; its error shows at the e-mail field
    private fun call(block: suspend () -> Unit) {
        val activity = activity as LoginActivity
        activity.setLoadingVisible()
        // Exceptions other than ApiException are not caught here, but the finally block still
        // hides the overlay.
        CoroutineRunner.launch {
            try {
                block()
            } catch (exception: ApiException) {
                // The server message is mapped to a string resource, so the user sees text from
                // the app's own resources.
                activity.showFieldError(
                    emailEditText, root, getString(InputValidator.errorStringId(activity, exception.message))
                )
            } finally {
                activity.setLoadingVisible(false)
            }
        }
    }
}
