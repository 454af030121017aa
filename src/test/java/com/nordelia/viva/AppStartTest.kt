package com.nordelia.viva

import android.widget.Button
import com.enel.mobile.nexo.R
import com.nordelia.viva.login.PreauthenticationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /** The README's start command runs this test: it prints what the first screen shows. */
    @Test
    fun startedNotLoggedIn_showsOnboardingWithLoginAndCreateAccount() {
        TestSupport.pointAtStub()
        val main = TestSupport.launchMain()
        val onboarding = TestSupport.followStarted<PreauthenticationActivity>(main)
        val root = onboarding.window.decorView
        println("First screen (${onboarding.javaClass.simpleName}): " + TestSupport.visibleTexts(root))
        assertNotNull(root.findViewById(R.id.logo))
        assertEquals("Log in", root.findViewById<Button>(R.id.login_button).text.toString())
        assertEquals("Create account", root.findViewById<Button>(R.id.create_account_button).text.toString())
    }
}
