/*
 * Shows the confirmation screen after a temporary password is sent, with the toolbar title and
 * description worded for email or SMS delivery. onCreate reads the "isEmail" argument before
 * onCreateView uses it. onCreateView casts the host activity to LoginActivity to set the toolbar's
 * title and colours. The OK button leaves the screen through the activity's back handling.
 */
package app.login.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.enel.mobile.nexo.R
import com.nordelia.viva.login.LoginActivity

import java.util.Locale

class TemporaryPasswordSentFragment : Fragment() {

    /**
     * Defaults to false, so a missing "isEmail" argument selects the SMS wording everywhere.
     */
    private var useEmail = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            if(containsKey("isEmail")) {
                useEmail = getBoolean("isEmail")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_temporary_password_sent, container, false)
        // Both channel labels are loaded once and shared by the toolbar title and the description
        // text.
        val viaEmail = resources.getString(R.string.general_email_dash)
        val viaSMS = resources.getString(R.string.general_sms)
        (activity as LoginActivity).setToolbarTitle(
            String.format(
                getString(R.string.temporary_password_sent_title),
                if (useEmail) viaEmail else viaSMS),
            false)
        (activity as LoginActivity).setToolbarTitleColor(ContextCompat.getColor(requireContext(), R.color.temporaryPasswordTitleColor))
        (activity as LoginActivity).setToolbarBackgroundColor(ContextCompat.getColor(requireContext(), R.color.temporaryPasswordSentBackground))

        val descriptionText = view.findViewById<AppCompatTextView>(R.id.temporary_password_sent_description)
        val okButton = view.findViewById<AppCompatButton>(R.id.ok_button)
        // The title uses the email label as is, while here it is lowercased with the default
        // locale so it reads naturally mid-sentence; the SMS label is used unchanged in both
        // places.
        descriptionText.text = String.format(
            resources.getString(R.string.temporary_password_sent_description),
            if (useEmail) viaEmail.lowercase(Locale.getDefault()) else viaSMS
        )
        okButton.setOnClickListener { onBackClick(it) }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Delegates to the activity's back press, so whatever the back stack holds decides where the
     * user lands.
     */
    private fun onBackClick(view: View) {
        requireActivity().onBackPressed()
    }
}
