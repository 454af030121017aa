/*
 * Runs SignUpActivity end to end under Robolectric against the auth stub. The flow covers the
 * form, a contacts confirmation dialog, the terms and privacy pages, and a closing HomeFragment.
 * The first test enters from the create-account button and hands the new e-mail back to
 * LoginActivity. The second covers partner sign-up with credentials in the intent, the form's
 * validation messages and the error shown for an e-mail that already has an account. The private
 * extensions turn each step into one call and idle the looper before reading fragments.
 */
package app.signup

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import app.signup.dialog.ContactsDialogFragment
import app.signup.legal.HomeFragment
import com.enel.mobile.nexo.R
import com.nordelia.viva.TestSupport
import com.nordelia.viva.TestSupport.idleUntil
import com.nordelia.viva.login.*
import com.nordelia.viva.signUp.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    private val stub = TestSupport.stub.auth

    /**
     * Idles first so pending fragment transactions are committed before asking which fragment
     * fills sign_up_container.
     */
    private fun SignUpActivity.top() = idle().let { supportFragmentManager.findFragmentById(R.id.sign_up_container) }
    /**
     * The URL last loaded into the legal web view, which tells which legal page is showing.
     */
    private fun SignUpActivity.page() = shadowOf(view<WebView>(R.id.legal_info_webview)).lastLoadedUrl

    // Fills e-mail, password, phone and country, continues, and returns the error shown
    private fun SignUpActivity.fill(vararg texts: String): String? {
        // zip stops at the shorter list, so fill("x") types only the e-mail and leaves the other
        // fields as they were.
        listOf(R.id.email_edittext, R.id.password_edittext, R.id.phone_edittext, R.id.country_edittext)
            .zip(texts).forEach { (id, text) -> type(id, text) }
        click(R.id.ok_button)
        // A password error wins over an e-mail error; null means neither field shows one.
        return error(R.id.password_edittext) ?: error(R.id.email_edittext)
    }

    // Confirms or cancels the contacts dialog; returns what it asked
    private fun SignUpActivity.answerContacts(confirm: Boolean): String {
        // single() fails the test unless exactly one contacts dialog is showing.
        val view = idle().let { supportFragmentManager.fragments }.filterIsInstance<ContactsDialogFragment>().single().requireView()
        view.findViewById<View>(if (confirm) R.id.popup_secondary_button else R.id.popup_primary_button).performClick()
        return view.findViewById<TextView>(R.id.popup_description).text.toString()
    }

    /**
     * The whole path after the form: confirm the contacts, then accept the terms and the privacy
     * page with one tap each.
     */
    private fun SignUpActivity.register(vararg texts: String) {
        fill(*texts)
        answerContacts(true)
        click(R.id.accept_button)
        click(R.id.accept_button)
    }

    @Test
    fun signUp_fromCreateAccount_registersAndLeadsToLogin() {
        TestSupport.pointAtStub()
        val preauth = TestSupport.followStarted<PreauthenticationActivity>(TestSupport.launchMain())
        preauth.click(R.id.create_account_button)
        // Two taps on the same button are needed before SignUpActivity is started.
        preauth.click(R.id.create_account_button)
        val signUp = TestSupport.followStarted<SignUpActivity>(preauth)
        signUp.fill("new@signup.dk", "secret12", "+4511223344", "IT")
        // Cancelling returns to CustomerFormFragment with the typed values kept, so OK alone
        // reopens the dialog without refilling.
        assertEquals("We will contact you at +4511223344 and new@signup.dk. Are these right?", signUp.answerContacts(false))
        assertTrue(signUp.top() is CustomerFormFragment)
        signUp.click(R.id.ok_button)
        signUp.answerContacts(true)
        // Terms come before the privacy policy, each loaded as an English asset page and accepted
        // with accept_button.
        assertEquals("file:///android_asset/terms/terms-en.html", signUp.page())
        signUp.click(R.id.accept_button)
        assertEquals("file:///android_asset/privacy-policy/privacy-policy-en.html", signUp.page())
        signUp.click(R.id.accept_button)
        // Registration finishes asynchronously, and HomeFragment appears once the stub has
        // answered.
        idleUntil { signUp.top() is HomeFragment }
        assertTrue(signUp.shows("Your account is ready. Log in with your e-mail and password."))
        assertEquals("secret12", stub.passwordOf("new@signup.dk"))
        // On this path the stub holds no code for the address, unlike the partner run below.
        assertNull(stub.codeFor("new@signup.dk"))
        signUp.click(R.id.ok_button)
        // The sign-up result is handed to preauth by hand, which then opens LoginActivity with the
        // e-mail filled in.
        shadowOf(preauth).receiveResult(signUp.intent, shadowOf(signUp).resultCode, shadowOf(signUp).resultIntent)
        val login = TestSupport.followStarted<LoginActivity>(preauth)
        assertEquals("new@signup.dk", login.findViewById<EditText>(R.id.email_edittext).text.toString())
    }

    @Test
    fun formChecks_partnerAutoLogin_andServerErrorScreen() {
        TestSupport.pointAtStub()
        TestSupport.launchMain()
        val intent = Intent(TestSupport.app(), SignUpActivity::class.java)
        stub.addAccount("auto@signup.dk", "secret12", null)
        // Intent(intent) copies the base intent, so the partner extras stay off the plain screen
        // built later from it.
        val partner = Robolectric.buildActivity(SignUpActivity::class.java, Intent(intent)
            .putExtra("partnerSignUp", true).putExtra("email", "auto@signup.dk").putExtra("password", "secret12")).setup().get()
        partner.register("auto@signup.dk", "secret12", "+4511223344", "DK")
        idleUntil { partner.top() is HomeFragment }
        assertNotNull(stub.codeFor("auto@signup.dk"))
        val again = Robolectric.buildActivity(SignUpActivity::class.java, intent).setup().get()
        // Each later fill rewrites only the fields it is given. The second call changes the e-mail
        // alone, and the third changes e-mail and password, keeping phone and country from the
        // first.
        assertEquals(
            listOf("This field is required", "Enter a valid e-mail address", "The password needs at least 8 characters, with a letter and a digit"),
            listOf(again.fill("", "secret12", "+4511223344", "DK"), again.fill("auto-signup.dk"), again.fill("auto@signup.dk", "secret"))
        )
        // Phone and country carry over and both fields are valid, but the partner run already
        // created this e-mail, so the server's error is shown.
        again.register("auto@signup.dk", "other123")
        idleUntil { again.shows("An account with this e-mail already exists") }
    }
}
