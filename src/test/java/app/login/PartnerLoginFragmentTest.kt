/*
 * Drives partner login on PreauthenticationActivity under Robolectric, using accounts added to the
 * test stub's auth service. One test shows that an account without a customer id is sent on to
 * SignUpActivity with its credentials and the partner flag. The other walks the error tooltip
 * through empty, malformed and rejected input. It then logs in successfully and checks that the
 * customer id passed in the intent is linked to the account.
 */
package app.login

import android.content.Intent
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.TextView
import com.enel.mobile.nexo.R
import com.nordelia.viva.TestSupport
import com.nordelia.viva.TestSupport.idleUntil
import com.nordelia.viva.login.*
import com.nordelia.viva.signUp.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PartnerLoginFragmentTest {
    private val stub = TestSupport.stub.auth

    /**
     * Fills both fields and taps login, the step each scenario below repeats.
     */
    private fun PreauthenticationActivity.logIn(email: String, password: String) {
        type(R.id.email_edittext, email)
        type(R.id.password_edittext, password)
        click(R.id.login_button)
    }

    @Test
    fun partnerLogin_withoutCustomerId_opensSignUpWithCredentials() {
        TestSupport.pointAtStub()
        // The null third argument leaves the account without a customer id, which is what sends
        // this login on to sign-up.
        stub.addAccount("partner@signup.dk", "secret12", null)
        val preauth = TestSupport.followStarted<PreauthenticationActivity>(TestSupport.launchMain())
        preauth.click(R.id.create_account_button)
        preauth.click(R.id.login_norlys_button)
        preauth.logIn("partner@signup.dk", "secret12")
        // The sign-up start follows the stub's answer asynchronously, so the test idles until a
        // start with request code 5 is queued before taking it.
        idleUntil { shadowOf(preauth).peekNextStartedActivityForResult().requestCode == 5 }
        val started = shadowOf(preauth).nextStartedActivityForResult
        val intent = started.intent
        assertEquals(
            listOf(SignUpActivity::class.java.name, 5, true, "partner@signup.dk", "secret12"),
            listOf(
                intent.component!!.className, started.requestCode, intent.getBooleanExtra("partnerSignUp", false),
                intent.getStringExtra("email"), intent.getStringExtra("password")
            )
        )
    }

    @Test
    fun tooltipsPointAtTheField_andCustomerIdLinksThePartner() {
        TestSupport.pointAtStub()
        stub.addAccount("partner@link.dk", "secret12", null)
        val main = TestSupport.launchMain()
        val intent = Intent(main, PreauthenticationActivity::class.java)
            .putExtra("isPartnerLogin", true).putExtra("customerId", "C-7")
        // Built directly with the isPartnerLogin and customerId extras, so the screen opens in
        // partner mode with C-7 to link on success.
        val preauth = Robolectric.buildActivity(PreauthenticationActivity::class.java, intent).setup().get()
        val tooltip = preauth.findViewById<TextView>(R.id.error_tooltip)
        // Top edge in window coordinates, so views in different parents compare in one space.
        fun y(id: Int) = IntArray(2).also { preauth.findViewById<View>(id).getLocationInWindow(it) }[1]
        // The tooltip sits 50 px above the field it points at
        fun pointsAt(id: Int) = assertEquals(
            y(id) - y(R.id.constraintPartnerLogin) - 50, (tooltip.layoutParams as MarginLayoutParams).topMargin
        )
        // With both fields empty, the required message points at the e-mail field first.
        preauth.logIn("", "")
        assertEquals("This field is required", tooltip.text)
        pointsAt(R.id.email_edittext)
        // Once the e-mail is filled, the same required message moves to the password field.
        preauth.logIn("partner@link.dk", "")
        pointsAt(R.id.password_edittext)
        preauth.logIn("partner-link.dk", "secret12")
        assertEquals("Enter a valid e-mail address" to View.VISIBLE, tooltip.text to tooltip.visibility)
        // The server's rejection arrives asynchronously, and the tooltip goes back to the e-mail
        // field rather than the password.
        preauth.logIn("partner@link.dk", "wrong")
        idleUntil { tooltip.text == "Wrong e-mail or password" }
        pointsAt(R.id.email_edittext)
        preauth.logIn("partner@link.dk", "secret12")
        // On success the main activity gets these two web commands in this order, and the preauth
        // screen finishes. The stub also records C-7 as the account's customer id.
        assertEquals(listOf("('app.goToHome')", "('reloadEnergyData')"), webCommands(main, 2))
        assertTrue(preauth.isFinishing)
        assertEquals("C-7", stub.customerIdOf("partner@link.dk"))
    }
}
