/*
 * Shows the terms or the privacy policy from bundled HTML assets in a WebView. On acceptance it
 * either moves from terms to privacy or registers the customer. onCreateView picks the asset by
 * the customer's country and falls back to English. It also sets pageTitle, which onResume puts on
 * the toolbar and onPause swaps back to the sign-up title. Accepting privacy runs sign-up in a
 * coroutine and may log in automatically. It then opens HomeFragment, or on ApiException clears
 * the back stack and shows an error screen.
 */
package app.signup.legal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.enel.mobile.nexo.R
import com.nordelia.viva.signUp.SignUpActivity
import com.nordelia.viva.signUp.models.Customer

import java.util.Locale

import api.ApiException
import auth.AuthRepository
import auth.AuthResponse
import logging.Logger
import utils.CoroutineRunner
import utils.InputValidator
import util.PreferenceStore

class LegalInfoFragment : Fragment() {

    /**
     * Any value other than PRIVACY is treated as terms when the page is chosen.
     */
    private lateinit var legalInfoType: LegalInfoType
    /**
     * Set in onCreateView and read in onResume, which runs after the view exists.
     */
    private lateinit var pageTitle: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            if (containsKey(LegalInfoType::class.qualifiedName)) {

            }
        }
        // Throws if arguments are null; a missing key yields null, and casting that to the
        // non-null type also throws.
        legalInfoType =
            arguments!![LegalInfoType::class.qualifiedName] as LegalInfoType
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_legal_info, container, false).apply {
            val okButton = findViewById<AppCompatButton>(R.id.accept_button)
            val webView: WebView = findViewById(R.id.legal_info_webview)

            var fileName: String
            val localeCode: String
            val root: String

            // Example: country "DE" gives "privacy-policy-de.html"; if the privacy-policy asset
            // folder lacks it, "privacy-policy-en.html" is loaded instead.
            if (legalInfoType == LegalInfoType.PRIVACY) {
                root = "privacy-policy"
                pageTitle = this@LegalInfoFragment.resources.getString(R.string.privacy_policy_title)
                localeCode = (activity as SignUpActivity).getCustomer().country!!
                fileName = String.format("${root}-%s.html", localeCode.lowercase(Locale.getDefault()))
                // assets.list returns the file names inside that asset folder, so the match is
                // against bare names without the folder prefix.
                if (!this@LegalInfoFragment.resources.assets.list(root)!!.contains(fileName)) fileName = "${root}-en.html"
            } else {
                root = "terms"
                pageTitle = this@LegalInfoFragment.resources.getString(R.string.terms_title)
                localeCode = (activity as SignUpActivity).getCustomer().country!!
                fileName = String.format("${root}-%s.html", localeCode.lowercase(Locale.getDefault()))
                // For terms, a second candidate name comes from the terms_body string resource, so
                // a localized resource can name the file; only if that is also absent does
                // "terms-en.html" apply.
                if (!this@LegalInfoFragment.resources.assets.list(root)!!.contains(fileName))
                    fileName = String.format("%s", requireContext().resources.getString(R.string.terms_body))
                if (!this@LegalInfoFragment.resources.assets.list(root)!!.contains(fileName)) fileName =
                    "${root}-en.html"
            }

            // JavaScript and DOM storage are enabled for the page, and the client is given the
            // shared stylesheet asset path and this fragment.
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.webViewClient =
                LegalInfoWebViewClient("file:///android_asset/legal-info.css", webView, this@LegalInfoFragment)
            webView.loadUrl("file:///android_asset/${root}/$fileName")

            //Listeners
            okButton.setOnClickListener { onAcceptClick(okButton, it) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    //Listeners
    private fun onAcceptClick(button: AppCompatButton, view: View) {
        // Accepting terms does not register; it opens a new instance for privacy and returns, so
        // sign-up starts only from the privacy screen.
        if (legalInfoType == LegalInfoType.TERMS) {
            val legalInfoFragment = LegalInfoFragment()
            Bundle().apply {
                putSerializable(LegalInfoType::class.qualifiedName, LegalInfoType.PRIVACY)
                legalInfoFragment.arguments = this
                (activity as SignUpActivity).replaceFragment(legalInfoFragment)
            }
            return
        }
        // The button is disabled and loading is shown before the coroutine starts, so repeated
        // taps do not send a second sign-up; the finally block re-enables it on every outcome.
        button.isEnabled = false
        (activity as SignUpActivity).showLoading()
        CoroutineRunner.launch {
            val activity = this@LegalInfoFragment.activity as SignUpActivity
            try {
                val preferences = PreferenceStore.getPreferences(context, "foreground")
                val authRepository = AuthRepository()
                //Register
                val uid = preferences["app.uid"]!!
                val locale = preferences["app.locale"]!!
                val customer: Customer = (this@LegalInfoFragment.activity as SignUpActivity).getCustomer()

                // The token from the sign-up response is reused for the auto-login call below.
                val authResponse: AuthResponse = authRepository.signUp(uid,locale,customer)

                //Auto-login
                if (activity.isAutoLoginEnabled()) {
                    val email = activity.getCustomer().email
                    val password = activity.getCustomer().password
                    // Email and password must already be set on the customer whenever auto-login
                    // is enabled.
                    AuthRepository().login(email!!, password!!,authResponse.token())
                }

                activity.replaceFragment(
                    HomeFragment(),
                    clearStack = true
                )
            } catch (ex: ApiException) {
                ex.printStackTrace()
                Logger.getInstance().error("Signup didn't work. Error: ${ex.message}")
                // With a null name and POP_BACK_STACK_INCLUSIVE, every back-stack entry is popped
                // before the error screen is shown.
                activity.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                val errorStrId = InputValidator.errorStringId(this@LegalInfoFragment.activity, ex.message)
                // Copies the activity intent's extras, or starts empty, and adds the error string
                // id, so the error screen gets both.
                val args = activity.intent.extras?.let { Bundle(it) } ?: Bundle()
                args.putInt("errorStringId", errorStrId)
                activity.replaceFragment(
                    SignUpErrorFragment.newInstance(args)
                )
            } finally {
                button.isEnabled = true
                activity.setLoading(false)
            }
        }
    }

    /**
     * The title chosen in onCreateView is applied each time the page becomes visible.
     */
    override fun onResume() {
        (activity as SignUpActivity).setToolbarTitle(pageTitle)
        super.onResume()
    }

    /**
     * Puts back the generic sign-up title when leaving, so the next screen does not show the legal
     * page's title.
     */
    override fun onPause() {
        (activity as SignUpActivity).setToolbarTitle(
            getString(R.string.signup_title)
        )
        super.onPause()
    }
}
