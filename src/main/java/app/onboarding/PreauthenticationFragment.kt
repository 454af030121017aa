/*
 * First onboarding screen: it shows a logo decoded from the app's bundled assets and offers two
 * buttons. Login launches LoginActivity through the host activity. Create account swaps in
 * PreregistrationFragment through the host, which must be a PreauthenticationActivity.
 */
package app.onboarding

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.enel.mobile.nexo.R
import com.nordelia.viva.login.LoginActivity
import com.nordelia.viva.login.PreauthenticationActivity

class PreauthenticationFragment : Fragment() {

    private fun openLoginScreen(v: View) {
        val myIntent = Intent(activity, LoginActivity::class.java)
        // Started on the activity rather than the fragment, so the result with request code 1
        // reaches the host activity's onActivityResult.
        requireActivity().startActivityForResult(myIntent, 1)
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_preauthentication, container, false)
        val logo: ImageView = view.findViewById(R.id.logo)
        val loginButton = view.findViewById<Button>(R.id.login_button)
        val createAccountButton = view.findViewById<Button>(R.id.create_account_button)
        // Reads the logo from the assets folder instead of a drawable resource, and closes the
        // stream once the drawable is built.
        val stream = requireActivity().assets.open("web/images/logo.png")
        logo.setImageDrawable(Drawable.createFromStream(stream, null))
        stream.close()

        createAccountButton.setOnClickListener { v ->openPreregistration(v) }
        loginButton.setOnClickListener { v ->openLoginScreen(v) }

        return view
    }

    private fun openPreregistration(v: View) {
        (activity as PreauthenticationActivity).showFragment(PreregistrationFragment(), true)
    }

}
