/*
 * Starts MainActivity against the stub in two states. Logged out, it must move on to the
 * onboarding PreauthenticationActivity, which shows a logo and buttons to log in and create an
 * account. Logged in with a token, it must set up WorkManager without the test's instance, enqueue
 * its periodic session work and send the web code a status request.
 */
package com.nordelia.viva

import android.widget.Button
import com.enel.mobile.nexo.R
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.nordelia.viva.login.PreauthenticationActivity
import com.nordelia.viva.security.answer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /** The README's start command runs this test: it prints what the first screen shows. */
    @Test
    fun startedNotLoggedIn_showsOnboardingWithLoginAndCreateAccount() {
        TestSupport.pointAtStub()
        val main = TestSupport.launchMain()
        val onboarding = TestSupport.followStarted<PreauthenticationActivity>(main)
        val root = onboarding.window.decorView
        // Printed for whoever reads the test run; the assertions below do not depend on it.
        println("First screen (${onboarding.javaClass.simpleName}): " + TestSupport.visibleTexts(root))
        assertNotNull(root.findViewById(R.id.logo))
        assertEquals("Log in", root.findViewById<Button>(R.id.login_button).text.toString())
        assertEquals("Create account", root.findViewById<Button>(R.id.create_account_button).text.toString())
    }

    @Test
    fun startedLoggedIn_setsUpWorkManagerItself_enqueuesSessionWork_asksWebCodeForStatus() {
        TestSupport.pointAtStub()
        // Without the tests' WorkManager: the app initialises it on demand, as on a host that runs no start-up provider.
        WorkManagerImpl.setDelegate(null)
        // A stored logged-in flag and token before launch send MainActivity down the logged-in
        // path.
        PreferenceStore.putBoolean(TestSupport.app(), "loggedIn", true)
        PreferenceStore.putString(TestSupport.app(), "token", "t-1")
        val main = TestSupport.launchMain()
        val wm = WorkManager.getInstance(main)
        // Each pair in sessionPeriodicWork names one unique work that must have exactly one entry,
        // carrying the paired tag.
        for ((name, tag) in sessionPeriodicWork) {
            assertTrue(tag in wm.getWorkInfosForUniqueWork(name).get().single().tags)
        }
        assertEquals("('main.getAlarmStatus')", main.answer())
    }
}
