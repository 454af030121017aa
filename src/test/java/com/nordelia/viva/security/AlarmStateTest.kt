/*
 * Tests AlarmState under Robolectric through the JavaScript that MainActivity's WebView evaluates.
 * loggedIn stores login preferences and launches the activity. answer waits for each new script,
 * replies to it and returns it without the window.appCommand prefix, e.g. ('main.getLocks'). A
 * sync asks for status, arm state, locks and user in that order, and the status is committed only
 * after the user reply. session plays that exchange and waits for the commit.
 */
package com.nordelia.viva.security

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.enel.mobile.nexo.R
import com.google.gson.Gson
import com.nordelia.viva.MainActivity
import com.nordelia.viva.TestSupport
import com.nordelia.viva.events.EventLogState
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.PreferenceStore

/**
 * The callback last replied to. answer needs a different callback object before it replies again,
 * so one script is never answered twice. Nothing resets it between tests.
 */
private var answered: ValueCallback<String>? = null

/** Starts the app logged in as [email]; the web code's first question is then pending. */
fun loggedIn(email: String): MainActivity {
    TestSupport.pointAtStub()
    // These are stored before launch, so the activity starts logged in and opens a sync at once.
    PreferenceStore.putBoolean(TestSupport.app(), "loggedIn", true)
    PreferenceStore.putString(TestSupport.app(), "email", email)
    return TestSupport.launchMain()
}

/** Answers the web code's pending script (as the web code in MainActivity's WebView would) and returns the script. */
fun MainActivity.answer(value: String = "null"): String {
    val web = shadowOf(findViewById<WebView>(R.id.main_webview))
    // A callback counts as new by identity, not by equality.
    TestSupport.idleUntil { web.lastEvaluatedJavascriptCallback.let { it != null && it !== answered } }
    answered = web.lastEvaluatedJavascriptCallback
    val script = web.lastEvaluatedJavascript
    answered!!.onReceiveValue(value)
    // Lets the activity react to the reply, for example by asking the next question or redrawing,
    // before this returns.
    shadowOf(Looper.getMainLooper()).idle()
    return script.removePrefix("window.appCommand")
}

/** The insurance user as the web code answers it: a JSON string holding the user's JSON. */
fun user(email: String, uid: String): String = Gson().toJson(Gson().toJson(mapOf(
    "email" to email, "homixUid" to uid, "insuranceEnabled" to true, "firstname" to "Ada", "lastname" to "Lovel", "city" to "Rome")))

/** Answers one sync's questions (status, arm state, locks, user) and returns them. */
fun MainActivity.answerSync(status: String, arm: String, locks: String, user: String): List<String> =
    listOf(answer("\"$status\""), answer(arm), answer(locks), answer(user))

/** A logged-in start with the web code's answers; returns once the alarm status is committed. */
fun session(email: String, status: String, arm: String = "\"disarm\"", locks: String = "[]", user: String = "null"): MainActivity {
    val main = loggedIn(email)
    main.answerSync(status, arm, locks, user)
    val state = AlarmState.getOrCreate()
    // The status is committed under the state's lock, together with the listeners' onInit.
    TestSupport.idleUntil { synchronized(state) { state.getAlarmStatus().isValid } }
    return main
}

@RunWith(RobolectricTestRunner::class)
class AlarmStateTest {
    @Test
    fun loggedInStart_syncsStatusArmLocksAndWallet() {
        TestSupport.stub.insurance.putWallet("sync@t.test", "H1", "T/1 2", 150)
        val main = loggedIn("sync@t.test")
        val state = AlarmState.getOrCreate()
        var inits = 0
        state.addListener(object : AlarmEventListener { override fun onInit() { inits++ } })
        assertEquals("('main.getAlarmStatus')", main.answer("\"partial\""))
        assertEquals("('main.getArmState')", main.answer("\"arm\""))
        assertEquals("('main.getLocks')", main.answer("""[{"lockId":"L1","label":"Front"}]"""))
        // After three replies nothing is committed yet, because the status waits for the user
        // reply.
        assertEquals(AlarmCommand.UNINIT, state.getAlarmStatus())
        assertEquals("('main.getNsrUser')", main.answer(user("sync@t.test", "H1")))
        // Read under the state's lock, where the commit and onInit run.
        TestSupport.idleUntil { synchronized(state) { inits == 1 } }
        assertEquals(AlarmCommand.ALARM_WITH_PARTIAL, state.getAlarmStatus())
        assertEquals(ArmingState.ARMED, state.getArmState())
        assertEquals("Front", state.getLocks().single().label)
        assertEquals(InsuranceStatus.ACTIVE, state.getConnectionState())
        // A balance of 150 gives 2 minutes here, and 600 gives the drawer test's 10 minutes, which
        // fits a division by 60 rounded down.
        assertEquals(listOf(150, 2), listOf(state.getBalance(), state.getBalanceMinutes()))
        // This is the stub's token T/1 2, with the slash encoded as %2F and the space as %20.
        assertEquals("T%2F1%202", state.getEncodedToken())
        assertFalse(state.isLoading())
    }

    @Test
    fun statusRules_unknownStaysUninit_armAndLocksFallBack_failedWalletPurchases() {
        val main = loggedIn("none@t.test")
        val state = AlarmState.getOrCreate()
        assertEquals("('main.getAlarmStatus')", main.answer("\"alarm\""))
        assertEquals(AlarmCommand.UNINIT, state.getAlarmStatus())
        // refresh starts a new sync, whose first question is the status again.
        main.refresh()
        assertEquals("('main.getAlarmStatus')", main.answer("\"no-partial\""))
        main.answer("\"odd\"")
        assertEquals(AlarmCommand.UNINIT, state.getAlarmStatus())
        // A locks reply that is not JSON ends as an empty list, and the arm reply odd ends as
        // PARTIALLY_ARMED.
        main.answer("not json")
        main.answer(user("none@t.test", "HN"))
        TestSupport.idleUntil { state.getAlarmStatus().isValid }
        assertEquals(AlarmCommand.ALARM, state.getAlarmStatus())
        assertEquals(ArmingState.PARTIALLY_ARMED, state.getArmState())
        assertTrue(state.getLocks().isEmpty())
        // No wallet was stored for this user, so insurance reads PURCHASE and the encoded token
        // stays empty.
        assertEquals(InsuranceStatus.PURCHASE, state.getConnectionState())
        assertEquals("", state.getEncodedToken())
    }

    @Test
    fun serverWallet_buildsEventLogAndFindsActivations_resetClearsAll() {
        val email = "log@t.test"
        TestSupport.stub.insurance.putUser(email, "HL", true, "Ada", "Lovel", null, null, null)
        TestSupport.stub.insurance.putWallet(email, "HL", "TL", 600)
        // A1 runs from 1000 to 5000 and is claimed. A0 starts and ends at 7000. C is the current
        // activation from 9000.
        TestSupport.stub.insurance.addActivation(email, "A1", 1000, 5000, true)
        TestSupport.stub.insurance.addActivation(email, "A0", 7000, 7000, false)
        TestSupport.stub.insurance.setCurrentActivation(email, "C", 9000)
        session(email, "partial", locks = """[{"lockId":"L1","label":"Front"}]""", user = "\"\"")
        val state = AlarmState.getOrCreate()
        val log = state.buildEventLog().map { "${it.id}@${it.time}:${it.messageKey}:${it.activationUid}:${it.claimed}" }
        // The current activation comes first, then A1's start and end. Only the start event
        // carries A1's uid and claimed flag, and A0 adds no event.
        assertEquals(listOf("C_on@9000:log.event.ns_activate::", "A1_on@1000:log.event.ns_activate:A1:true",
            "A1_off@5000:log.event.ns_deactivate::"), log)
        // buildEventLog also stores its events in EventLogState.
        assertEquals(3, EventLogState.events.size)
        assertEquals("A1", state.findActivationAt(Date(3000))?.uid)
        assertEquals("A1", state.findActivationAt(null)?.uid)
        // A1's own end points give null, so only times strictly inside its span match. A null date
        // also finds A1.
        assertNull(state.findActivationAt(Date(1000)))
        assertNull(state.findActivationAt(Date(5000)))
        assertTrue(state.isInsuranceEnabled())
        // reset clears the same instance: the object fetched before it now reports every value at
        // its default.
        AlarmState.reset()
        assertEquals(listOf(AlarmCommand.UNINIT, ArmingState.UNINIT, InsuranceStatus.UNINIT, 0, "", null, false),
            listOf(state.getAlarmStatus(), state.getArmState(), state.getConnectionState(), state.getBalance(),
                state.getEncodedToken(), state.getNsrUserInfo(), state.isInsuranceEnabled()))
        assertTrue(state.getLocks().isEmpty() && !state.hasWallet() && state.buildEventLog().isEmpty())
    }
}
