/*
 * Tests SecurityDrawerFragment inside MainActivity. It covers the cards the drawer draws for each
 * alarm status, lock list and insurance wallet, and the web scripts its buttons send. It also
 * covers how loading blocks commands until a sync commits. drawerTexts reads the drawer's visible
 * texts once its list is laid out, tap clicks a view by id, and the other tests here use both.
 */
package com.nordelia.viva.security

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.enel.mobile.nexo.R
import com.nordelia.viva.MainActivity
import com.nordelia.viva.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The security drawer's texts, once its cards are laid out. */
fun MainActivity.drawerTexts(): List<String> {
    val list = findViewById<RecyclerView>(R.id.security_drawer_list)
    // Waits for layout and pending adapter updates, so the texts show the latest state rather than
    // the previous one.
    TestSupport.idleUntil { !list.isLayoutRequested && !list.hasPendingAdapterUpdates() }
    return TestSupport.visibleTexts(findViewById(R.id.security_drawer_container))
}

fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()

@RunWith(RobolectricTestRunner::class)
class SecurityDrawerFragmentTest {
    @Test
    fun drawer_showsCardsAndSendsAlarmAndLockCommands() {
        TestSupport.stub.insurance.putWallet("dr@t.test", "HD", "TD", 600)
        val locks = """[{"lockId":"L1","label":"Front door","locked":true}]"""
        val main = session("dr@t.test", "partial", locks = locks,
            user = user("dr@t.test", "HD"))
        // ARM and PARTIAL each carry a + Insurance line while the toggle is on, and a balance of
        // 600 reads as 10 minutes.
        assertEquals(listOf("Security", "ARM", "+ Insurance", "PARTIAL", "+ Insurance", "DISARM",
            "10 minutes of insurance left", "Recharge", "Front door", "Locked", "Lock"), main.drawerTexts())
        val toggle = main.findViewById<SwitchCompat>(R.id.insuranceToggle)
        assertTrue(toggle.isChecked)
        toggle.performClick()
        assertFalse(main.drawerTexts().contains("+ Insurance"))
        // The same button toggles. Unlocking the locked door shows Unlocked after the reply, and
        // the next tap sends lock.
        main.tap(R.id.unlockButton)
        assertEquals("('main.unlock', 'L1')", main.answer())
        assertTrue(main.drawerTexts().contains("Unlocked"))
        main.tap(R.id.unlockButton)
        assertEquals("('main.lock', 'L1')", main.answer())
        // Arming turns loading on before any reply, and loading ends only when the following sync
        // commits its status.
        main.tap(R.id.switchActivate)
        assertTrue(AlarmState.getOrCreate().isLoading())
        assertEquals("('main.alarmOn')", main.answer())
        // The web code's answer starts a sync; its committed status ends loading and enables the cards again.
        val sync = listOf("('main.getAlarmStatus')", "('main.getArmState')", "('main.getLocks')", "('main.getNsrUser')")
        assertEquals(sync, main.answerSync("partial", "\"arm\"", locks, user("dr@t.test", "HD")))
        TestSupport.idleUntil { !AlarmState.getOrCreate().isLoading() }
        main.drawerTexts()
        // After the sync that reports ARMED, the settings area is hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.settingsArea).visibility)
        main.tap(R.id.partialSwitch)
        assertEquals("('main.alarmPartial')", main.answer())
        assertEquals(sync, main.answerSync("partial", "\"partial\"", locks, user("dr@t.test", "HD")))
        TestSupport.idleUntil { !AlarmState.getOrCreate().isLoading() }
        main.tap(R.id.switchDeactivate)
        assertEquals("('main.alarmOff')", main.answer())
        // The alarmOff reply started a sync that is left unanswered. Loading is still on, so the
        // lock button only shows the wait toast.
        main.tap(R.id.unlockButton)
        assertEquals("Refreshing, please wait…", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun drawerBranches_noPartial_defaultCard_invalidStatusToast_breached() {
        var main = loggedIn("un@t.test")
        val drawer = main.supportFragmentManager.findFragmentById(R.id.security_drawer_container) as SecurityDrawerFragment
        // With no sync answered the status is invalid, so arming shows the wait toast and does not
        // turn loading on.
        drawer.onArmed()
        assertEquals("Refreshing, please wait…", ShadowToast.getTextOfLatestToast())
        assertFalse(AlarmState.getOrCreate().isLoading())
        // A breach swaps the headline's text and colour, and false restores both.
        drawer.setBreached(true)
        val head = main.findViewById<TextView>(R.id.security_headline)
        assertEquals("Alarm breached!", head.text.toString())
        assertEquals(main.getColor(R.color.alarmBreached), head.currentTextColor)
        drawer.setBreached(false)
        assertEquals("Security", head.text.toString())
        assertEquals(main.getColor(R.color.securityHeadlineText), head.currentTextColor)

        main = session("np@t.test", "no-partial")
        // no-partial drops the PARTIAL card, and a null user leaves out the insurance lines.
        assertEquals(listOf("Security", "ARM", "DISARM"), main.drawerTexts())

        main = session("no@t.test", "none")
        // Status none with no locks gives the default card, whose button opens the partner page as
        // a VIEW intent.
        assertEquals(listOf("Security", "No alarm installed yet. Protect your home with Homix.", "Discover Homix"), main.drawerTexts())
        main.tap(R.id.partnerButton)
        val link = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://www.brandshop.example/it/it/smart-home/homix", link.dataString)
    }

    @Test
    fun syncedLocks_redrawTheirCards_lastLockGoneShowsDefaultCard() {
        // A lock without a locked field shows as Unlocked, and an empty list brings back the
        // default card.
        for ((locks, texts) in listOf("""[{"lockId":"L2","label":"Back door"}]""" to listOf("Back door", "Unlocked", "Lock"),
                "[]" to listOf("No alarm installed yet. Protect your home with Homix.", "Discover Homix"))) {
            // Each case starts its own session with one locked door, then a refresh sync sends the
            // new lock list.
            val main = session("lk@t.test", "none", locks = """[{"lockId":"L1","label":"Front door","locked":true}]""")
            assertEquals(listOf("Security", "Front door", "Locked", "Lock"), main.drawerTexts())
            main.refresh()
            main.answerSync("none", "\"disarm\"", locks, "null")
            assertEquals(listOf("Security") + texts, main.drawerTexts())
        }
    }

    @Test
    fun replacedDrawer_noLongerHearsAlarmEvents() {
        val main = session("re@t.test", "no-partial")
        // Swaps in a new drawer. The sync and commands that follow work with it, and the alarmOn
        // reply again starts a sync.
        main.supportFragmentManager.beginTransaction().replace(R.id.security_drawer_container, SecurityDrawerFragment()).commitNow()
        main.refresh()
        main.answerSync("no-partial", "\"disarm\"", "[]", "null")
        assertEquals(listOf("Security", "ARM", "DISARM"), main.drawerTexts())
        main.tap(R.id.switchActivate)
        assertEquals("('main.alarmOn')", main.answer())
        assertEquals("('main.getAlarmStatus')", main.answer("\"no-partial\""))
    }
}
