/*
 * Tests the onboarding screens in PreauthenticationActivity by checking which fragment is on top
 * of its container. The first test goes from create account through partner login and back, then
 * on to SignUpActivity. The second starts the activity with launch extras and presses Back until
 * it reaches the root fragment or the activity finishes, naming each fragment it passes.
 */
package com.nordelia.viva.login

import android.content.Intent
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import app.login.PartnerLoginFragment
import app.onboarding.PreauthenticationFragment
import com.enel.mobile.nexo.R
import com.nordelia.viva.TestSupport
import com.nordelia.viva.signUp.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * Idles first so pending fragment transactions are done; fails if the container is empty.
     */
    private fun PreauthenticationActivity.top() =
        idle().let { supportFragmentManager }.findFragmentById(R.id.preauthentication_fragment_container)!!

    @Test
    fun createAccount_showsPreregistration_partnerLoginAndSignUp() {
        TestSupport.pointAtStub()
        val preauth = TestSupport.followStarted<PreauthenticationActivity>(TestSupport.launchMain())
        preauth.click(R.id.create_account_button)
        preauth.click(R.id.login_norlys_button)
        // Back from here returns to preregistration, whose four texts are checked below.
        assertEquals(PartnerLoginFragment::class, preauth.top()::class)
        preauth.onBackPressed()
        assertEquals(
            listOf(
                "Partner customer", "Are you a partner customer? Log in with your partner account, or create a new account.",
                "Log in with a partner account", "Create a new account"
            ),
            TestSupport.visibleTexts(preauth.top().requireView())
        )
        val toolbar = preauth.findViewById<Toolbar>(R.id.preregistration_toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).single { it is ImageButton }.performClick()
        assertEquals(PreauthenticationFragment::class, preauth.top()::class)
        // The first click opens preregistration. The second, on that screen's create button,
        // starts SignUpActivity for a result with request code 5.
        preauth.click(R.id.create_account_button)
        preauth.click(R.id.create_account_button)
        val signUp = shadowOf(preauth).nextStartedActivityForResult
        assertEquals(SignUpActivity::class.java.name to 5, signUp.intent.component!!.className to signUp.requestCode)
    }

    /** The back stacks that PreauthenticationActivity's comments describe, as Back walks them. */
    @Test
    fun launchExtras_buildTheDescribedBackStack() {
        TestSupport.pointAtStub()
        fun walk(vararg extras: Pair<String, Any>): List<String> {
            val intent = Intent(TestSupport.app(), PreauthenticationActivity::class.java).putExtras(bundleOf(*extras))
            val activity = Robolectric.buildActivity(PreauthenticationActivity::class.java, intent).setup().get()
            val shown = mutableListOf<String>()
            // Stops at the root fragment or once the activity finishes; each Back pops one screen.
            while (!activity.isFinishing && activity.top() !is PreauthenticationFragment) {
                shown += activity.top()::class.simpleName!!
                activity.onBackPressed()
            }
            return shown + if (activity.isFinishing) "closed" else "root"
        }
        assertEquals(listOf("PreregistrationFragment", "root"), walk("isPreregistration" to true))
        assertEquals(
            listOf("PartnerLoginFragment", "PreregistrationFragment", "root"), walk("isPartnerLogin" to true)
        )
        // With a customer id, Back from partner login closes the activity instead of showing
        // preregistration.
        assertEquals(listOf("PartnerLoginFragment", "closed"), walk("isPartnerLogin" to true, "customerId" to "C-1"))
    }
}
