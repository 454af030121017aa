/*
 * Second onboarding screen. It installs its own toolbar as the host's action bar with an up arrow
 * and fills its texts from string resources. One button opens PartnerLoginFragment inside the
 * host, and the other launches SignUpActivity. Every host cast and call assumes a
 * PreauthenticationActivity.
 */
package app.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.login.PartnerLoginFragment
import com.enel.mobile.nexo.R
import com.nordelia.viva.login.PreauthenticationActivity
import com.nordelia.viva.signUp.SignUpActivity

class PreregistrationFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_preregistration, container, false)
        val toolbar: Toolbar = view.findViewById(R.id.preregistration_toolbar)
        val loginDescription: TextView = view.findViewById(R.id.login_description)

        val loginPartnerButton = view.findViewById<Button>(R.id.login_norlys_button)
        val createAccountButton = view.findViewById<Button>(R.id.create_account_button)
        (activity as PreauthenticationActivity).setSupportActionBar(toolbar)
        (activity as PreauthenticationActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as PreauthenticationActivity).supportActionBar!!.setDisplayShowHomeEnabled(true)
        // The !! calls above assume supportActionBar is non-null once setSupportActionBar has run.
        // Each formatted resource here gets an empty string, so its placeholder renders blank.
        toolbar.title = getString(R.string.partner_customer_title, "")
        // The toolbar arrow is routed to the activity's back handling, the same path the system
        // back key takes.
        toolbar.setNavigationOnClickListener { v -> goBack(v) }
        val description = getString(R.string.partner_description)
        // String.format uses the default locale, and it ignores any of the two empty arguments
        // that the resource has no placeholder for.
        loginDescription.text = String.format(description, "", "")
        loginPartnerButton.text = getString(R.string.create_account_with_provider, "")
        loginPartnerButton.setOnClickListener { v -> openAccountSetup(v) }
        createAccountButton.text = getString(R.string.create_account_without_provider, "")
        createAccountButton.setOnClickListener { v -> openSignUp(v) }
        return view
    }

    private fun goBack(v: View) {
        requireActivity().onBackPressed()
    }

    private fun openAccountSetup(v: View) {
        (activity as PreauthenticationActivity).showFragment(PartnerLoginFragment(), true)
    }

    private fun openSignUp(v: View) {
        val myIntent = Intent(activity, SignUpActivity::class.java)
        // Request code 5 on the host activity keeps the sign-up result apart from the login
        // screen's code 1.
        requireActivity().startActivityForResult(myIntent, 5)
    }

}
