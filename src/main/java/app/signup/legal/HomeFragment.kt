/*
 * Shows the done message on the shared result layout; OK finishes sign-up with result 5 and the
 * registered e-mail.
 */
package app.signup.legal

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.enel.mobile.nexo.R
import com.nordelia.viva.signUp.SignUpActivity

/** Sign-up is done: the button goes back to login (result 5) with the registered e-mail. */
class HomeFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_sign_up_result, container, false).apply {
            findViewById<TextView>(R.id.message_text).setText(R.string.sign_up_done)
            findViewById<Button>(R.id.ok_button).setOnClickListener {
                val activity = activity as SignUpActivity
                // The e-mail is the one CustomerFormFragment wrote into the customer, and
                // LoginFragment reads the same "registeredEmail" key to fill its field.
                activity.setResult(5, Intent().putExtra("registeredEmail", activity.getCustomer().email))
                activity.finish()
            }
        }
}
