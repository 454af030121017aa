/*
 * Shows a failure message on the same layout that HomeFragment uses; its arguments are set only
 * through newInstance.
 */
package app.signup.legal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.enel.mobile.nexo.R

/** Sign-up failed: shows the message of args' "errorStringId"; the button goes back. */
class SignUpErrorFragment : Fragment() {
    companion object {
        fun newInstance(args: Bundle) = SignUpErrorFragment().apply { arguments = args }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_sign_up_result, container, false).apply {
            // requireArguments throws if the fragment has no arguments; a missing key reads as 0,
            // which names no string resource.
            findViewById<TextView>(R.id.message_text).setText(requireArguments().getInt("errorStringId"))
            // Back returns to the previous screen, which can then be retried.
            findViewById<Button>(R.id.ok_button).setOnClickListener { requireActivity().onBackPressed() }
        }
}
