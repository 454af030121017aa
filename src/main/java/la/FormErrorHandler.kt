package la

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

/** Base of form screens: shows one error message at a field until it is hidden. */
open class FormErrorHandler : AppCompatActivity() {
    private var errorField: EditText? = null
    private var errorMessage: String? = null

    // A tap on the root hides the error
    fun setRootLayout(root: View) = root.setOnClickListener { setErrorVisible(false) }

    // Returns false, so a validation can return its result
    fun showFieldError(field: EditText, parent: ViewGroup, message: String): Boolean {
        setErrorVisible(false)
        errorField = field
        errorMessage = message
        field.requestFocus()
        setErrorVisible(true)
        return false
    }

    fun setErrorVisible(visible: Boolean) {
        errorField?.error = if (visible) errorMessage else null
    }
}
