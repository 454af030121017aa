/*
 * Drives CriticalNotificationDialogFragment inside a launched MainActivity and checks what each
 * button sends. The primary button sends the forced disarm as a web script, either at once or
 * after AuthenticationActivity returns RESULT_OK. The call button sends a dial intent for the
 * given number.
 */
package com.nordelia.viva.security

import android.app.Activity
import android.content.Intent
import android.view.View
import com.enel.mobile.nexo.R
import com.nordelia.viva.TestSupport
import com.nordelia.viva.auth.ui.AuthenticationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CriticalNotificationDialogFragmentTest {
    @Test
    fun criticalDialog_forcedDisarmDirectOrAfterAuthentication_callDials() {
        TestSupport.pointAtStub()
        val main = TestSupport.launchMain()
        // Takes the activity started at launch off the queue, so later reads see only the dialog's
        // activities.
        shadowOf(main).nextStartedActivity
        val dialog = CriticalNotificationDialogFragment()
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, dialog).commitNow()
        // With the fourth argument false, the primary button disarms directly. The second call
        // passes true, and the button opens authentication first.
        dialog.showDialog("Intrusion", "Front door opened", "Call 112", false, true, "112")
        assertEquals(listOf("Intrusion", "Front door opened", "Turn off alarm", "Call 112"), TestSupport.visibleTexts(dialog.requireView()))
        main.tap(R.id.fragment_dialog_popup_primary_button)
        assertEquals("('main.alarmOff.forced')", main.answer())
        main.tap(R.id.fragment_dialog_popup_call_button)
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:112"), listOf(dial.action, dial.dataString))

        // An empty number leaves the call button starting nothing.
        dialog.showDialog("Intrusion", "", "Call", true, true, "")
        main.tap(R.id.fragment_dialog_popup_primary_button)
        val auth = shadowOf(main).nextStartedActivity
        assertEquals(AuthenticationActivity::class.java.name, auth.component!!.className)
        assertEquals(1201, auth.getIntExtra("authCode", 0))
        shadowOf(main).receiveResult(auth, Activity.RESULT_OK, null)
        assertEquals("('main.alarmOff.forced')", main.answer())
        main.tap(R.id.fragment_dialog_popup_call_button)
        assertNull(shadowOf(main).nextStartedActivity)

        // With the fifth argument false, the primary button is hidden.
        dialog.showDialog("Intrusion", "", "Call", false, false, "112")
        assertEquals(View.GONE, main.findViewById<View>(R.id.fragment_dialog_popup_primary_button).visibility)
    }
}
