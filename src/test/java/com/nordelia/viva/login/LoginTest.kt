/*
 * Walks the login flow from the launcher. The main screen starts the onboarding activity, and its
 * login button starts LoginActivity. The auth part of the stub server holds the accounts, codes
 * and passwords. openLogin must run first in each test, because it sets main and preauth. The
 * file-level helpers idle the main looper before they look up a view. webCommands reads the
 * scripts the app sends to the main web view after a login.
 */
package com.nordelia.viva.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.EditText
import app.login.ui.AuthenticateFragment
import app.login.ui.LoginFragment
import androidx.test.platform.app.InstrumentationRegistry
import com.enel.mobile.nexo.R
import com.google.android.gms.vision.barcode.Barcode
import com.nordelia.viva.MainActivity
import com.nordelia.viva.TestSupport
import com.nordelia.viva.TestSupport.idleUntil
import com.nordelia.viva.signUp.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import util.PreferenceStore

/** Answers the web code's next [n] scripts with null, in order, and returns their commands. */
fun webCommands(main: MainActivity, n: Int): List<String> {
    val web = shadowOf(main.findViewById<WebView>(R.id.main_webview))
    // Holds the callback already answered, so the wait below needs a new callback object and never
    // counts one script twice.
    var last: ValueCallback<String>? = null
    return List(n) {
        idleUntil { web.lastEvaluatedJavascriptCallback.let { it != null && it !== last } }
        last = web.lastEvaluatedJavascriptCallback
        // Strips the prefix, then answers "null" so the web code can send its next script;
        // commands come back in the order they were sent.
        web.lastEvaluatedJavascript.removePrefix("window.appCommand").also { last!!.onReceiveValue("null") }
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()
/**
 * Idles the main looper first, so pending UI work has run before the lookup.
 */
fun <T : View> Activity.view(id: Int): T = idle().let { findViewById(id) }
fun Activity.type(id: Int, text: String?) = view<EditText>(id).setText(text)
fun Activity.click(id: Int) = view<View>(id).performClick()
fun Activity.error(id: Int) = view<EditText>(id).error?.toString()
/**
 * Looks through the visible text views of the whole window, not only one fragment.
 */
fun Activity.shows(text: String) = text in TestSupport.visibleTexts(window.decorView)

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val stub = TestSupport.stub.auth
    private lateinit var main: MainActivity
    private lateinit var preauth: PreauthenticationActivity

    // Each next activity is built from the intent the previous one started.
    private fun openLogin(): LoginActivity {
        TestSupport.pointAtStub()
        main = TestSupport.launchMain()
        preauth = TestSupport.followStarted(main)
        preauth.click(R.id.login_button)
        return TestSupport.followStarted(preauth)
    }

    private fun LoginActivity.top() = supportFragmentManager.findFragmentById(R.id.login_container)

    private fun LoginActivity.logIn(email: String, password: String?) {
        type(R.id.email_edittext, email)
        type(R.id.password_edittext, password)
        click(R.id.login_button)
        // The answer comes from the stub on another thread, so the test waits for the code screen.
        idleUntil { top() is AuthenticateFragment }
    }

    // Fills code, new password and confirmation, submits, and returns the error at errorAt
    private fun LoginActivity.submit(vararg texts: String?, errorAt: Int = R.id.code_edittext): String? {
        // Pairs the fields with as many texts as are given, so fields after the last text keep
        // their content. The error is read right after the click, so this catches only errors the
        // click sets at once.
        listOf(R.id.code_edittext, R.id.new_password_edittext, R.id.confirm_password_edittext)
            .zip(texts).forEach { (id, text) -> type(id, text) }
        click(R.id.submit_button)
        return error(errorAt)
    }

    @Test
    fun logIn_withCode_handsUserToWebCodeAndClosesOnboarding() {
        val login = openLogin()
        stub.addAccount("code@login.dk", "secret12", null)
        login.logIn("code@login.dk", "secret12")
        // The account has no phone number, so the code goes out by e-mail.
        assertTrue(login.shows("Enter the code we sent you by e-mail."))
        login.submit(stub.codeFor("code@login.dk"))
        val token = PreferenceStore.getString(main, "token")
        // The token the login saved must reach the web code between setUser and goToHome, in this
        // order.
        assertEquals(
            listOf("('app.setUser', '{\"email\":\"code@login.dk\"}')", "('app.setToken', '$token')", "('app.goToHome')"),
            webCommands(main, 3)
        )
        assertTrue(PreferenceStore.getBoolean(main, "loggedIn") && login.isFinishing)
        // Delivering the login's result to the onboarding activity finishes that activity too.
        shadowOf(preauth).receiveResult(login.intent, shadowOf(login).resultCode, null)
        assertTrue(preauth.isFinishing)
    }

    @Test
    fun backFromLogin_closesMain_thenLoggingInAgainCompletesAndClosesOnboarding() {
        // Back from login finishes the main activity. It is then destroyed, yet logging in again
        // still completes.
        openLogin().onBackPressed()
        assertTrue(main.isFinishing)
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main)
        preauth.click(R.id.login_button)
        val login = TestSupport.followStarted<LoginActivity>(preauth)
        stub.addAccount("again@login.dk", "secret12", null)
        login.logIn("again@login.dk", "secret12")
        login.submit(stub.codeFor("again@login.dk"))
        idleUntil { login.isFinishing }
        assertTrue(PreferenceStore.getBoolean(main, "loggedIn"))
        shadowOf(preauth).receiveResult(login.intent, shadowOf(login).resultCode, null)
        assertTrue(preauth.isFinishing)
        preauth.onBackPressed()
    }

    @Test
    fun codeScreen_errorsOnCodeField_resendAndCallToasts() {
        val login = openLogin()
        stub.addAccount("wrong@login.dk", "secret12", "+4512345678")
        login.logIn("wrong@login.dk", "secret12")
        assertTrue(login.shows("Enter the code we sent you by SMS."))
        // An empty code fails at once in the app. A wrong code is rejected only by the stub, so
        // that error has to be waited for.
        assertEquals("This field is required", login.submit(""))
        login.submit("000000x")
        idleUntil { login.error(R.id.code_edittext) == "The code is not right" }
        login.click(R.id.resend_text)
        idleUntil { getTextOfLatestToast() == "A new code was sent by SMS" }
        login.click(R.id.call_text)
        idleUntil { getTextOfLatestToast() == "You will get a call with your code" }
    }

    @Test
    fun forgotPassword_tellsChannel_thenChangePasswordChecksInOrder() {
        val login = openLogin()
        stub.addAccount("mail@forgot.dk", "secret12", null)
        stub.addAccount("sms@forgot.dk", "secret12", "+4512345678")
        // Each channel's dialog names how the temporary password was sent, and OK returns to the
        // login form.
        for ((email, via) in listOf("mail@forgot.dk" to "e-mail", "sms@forgot.dk" to "SMS")) {
            login.type(R.id.email_edittext, email)
            login.click(R.id.forgot_password_button)
            idleUntil { login.shows("We sent you a temporary password by $via. Log in with it to choose a new password.") }
            login.click(R.id.ok_button)
            assertTrue(login.top() is LoginFragment)
        }
        // Logs in with the temporary password the stub now holds, which opens the screen with the
        // new password fields.
        login.logIn("sms@forgot.dk", stub.passwordOf("sms@forgot.dk"))
        val code = stub.codeFor("sms@forgot.dk")
        val (newPassword, confirm) = R.id.new_password_edittext to R.id.confirm_password_edittext
        // Each submit passes one more check: code required, new password required, confirmation
        // required, then the length, letter and digit rule, then the match. So "short" with an
        // empty confirmation fails on the confirmation before its length is checked.
        assertEquals(
            listOf("This field is required", "This field is required", "This field is required",
                "The password needs at least 8 characters, with a letter and a digit", "The passwords do not match"),
            listOf(login.submit("", "", ""), login.submit(code, "", "", errorAt = newPassword),
                login.submit(code, "short", "", errorAt = confirm), login.submit(code, "short", "shorter", errorAt = newPassword),
                login.submit(code, "newpass12", "newpass13", errorAt = newPassword))
        )
        login.submit(code, "newpass12", "newpass12")
        idleUntil { login.isFinishing }
        assertEquals("newpass12", stub.passwordOf("sms@forgot.dk"))
    }

    @Test
    fun barcodeResult_opensSignUpWithValue_failedScanSavesStatus() {
        val login = openLogin()
        val scan = Intent("scan")
        login.startActivityForResult(scan, 1)
        // A result with a Barcode extra starts SignUpActivity carrying the barcode's display
        // value.
        shadowOf(login).receiveResult(scan, 0, Intent().putExtra("Barcode", Barcode().apply { displayValue = "C-42" }))
        val signUp = shadowOf(login).nextStartedActivity
        assertEquals(SignUpActivity::class.java.name to "C-42", signUp.component!!.className to signUp.getStringExtra("barcode"))
        login.startActivityForResult(scan, 1)
        // This result code with no data stores INTERNAL_ERROR as the status message.
        shadowOf(login).receiveResult(scan, 8, null)
        assertEquals("INTERNAL_ERROR", PreferenceStore.statusMessage)
    }
}
