/*
 * Drives RulesEngineActivity against the rules part of the stub server, which holds devices and
 * rules and records each rule's active flag. open resets and seeds the stub, launches the main
 * screen and builds the activity. The helpers find rows in the shown fragment's list, answer
 * dialogs, click through tutorials, and wait on the main looper for answers that arrive on other
 * threads. The tests cover listing, toggling, deleting rules whose device is missing, the add flow
 * with its tutorials, the tablet add item, and leaving the engine.
 */
package com.nordelia.viva.rulesEngine

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.enel.mobile.nexo.R
import com.nordelia.viva.AppSessionStateHolder
import com.nordelia.viva.MainActivity
import com.nordelia.viva.TestSupport
import com.nordelia.viva.TestSupport.idleUntil
import com.nordelia.viva.TestSupport.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import selvetro.InstalledRulesFragment
import util.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class RulesEngineActivityTest {
    /**
     * Read through TestSupport on each use, so it is always the shared rules part of the stub.
     */
    private val stub get() = TestSupport.stub.rules
    private lateinit var main: MainActivity

    /**
     * The stub holds one device and the given rules (id = name); the rules engine is opened from the main screen.
     * The stub answers only once the screen (and its menu) is built, as a real server's answers come after the first frame.
     */
    private fun open(vararg rules: String, device: Boolean = true, extra: Pair<String, Any>? = null): RulesEngineActivity {
        TestSupport.pointAtStub()
        stub.clear()
        if (device) stub.addDevice("d", "Lamp")
        // Rules start inactive. Names starting with "Lost" carry the address.not-found error,
        // which the tests use for a rule whose device is gone.
        rules.forEach { stub.addRule(it, it, false, if (it.startsWith("Lost")) "address.not-found" else null) }
        main = TestSupport.launchMain()
        // With no extra given, the bundle is empty.
        val intent = Intent(main, RulesEngineActivity::class.java).putExtras(bundleOf(*listOfNotNull(extra).toTypedArray()))
        return synchronized(stub) { Robolectric.buildActivity(RulesEngineActivity::class.java, intent).setup().get() }
    }

    private fun shown(a: RulesEngineActivity) = a.supportFragmentManager.findFragmentById(R.id.rules_fragment_container)!!.requireView()
    private fun texts(a: RulesEngineActivity) = visibleTexts(shown(a))
    /**
     * Searches only a RecyclerView that is a direct child of the fragment's root. Returns the row
     * whose visible texts contain the text, or null.
     */
    private fun row(a: RulesEngineActivity, text: String) = (shown(a) as? ViewGroup)?.children?.filterIsInstance<RecyclerView>()
        ?.firstOrNull()?.children?.find { text in visibleTexts(it) }
    private fun tap(a: RulesEngineActivity, text: String) {
        idleUntil { row(a, text) != null }
        row(a, text)!!.performClick()
        // Done once the text or the row is gone, that is, once the tap has changed the screen.
        idleUntil { text !in texts(a) || row(a, text) == null }
    }
    private fun switch(a: RulesEngineActivity, name: String) = row(a, name)!!.findViewById<Switch>(R.id.installed_rule_switch)
    private fun toolbar(a: RulesEngineActivity) = a.findViewById<Toolbar>(R.id.rules_toolbar)
    private fun up(a: RulesEngineActivity) = toolbar(a).children.first { it is ImageButton }.performClick()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * The condition holds at once, so this runs a single idle pass of the main looper after the
     * click.
     */
    private fun answer(button: Int) = dialog().getButton(button).performClick().also { idleUntil { true } }
    /** Clicks through the shown tutorial; returns its number of steps. */
    private fun wizard(a: RulesEngineActivity) = generateSequence {
        shown(a).findViewById<View>(R.id.wizard_button)?.apply { performClick(); idleUntil { true } }
    }.take(9).count()
    private fun str(id: Int) = TestSupport.app().getString(id)
    private fun webView() = shadowOf(main.findViewById<WebView>(R.id.main_webview))

    @Test
    fun opensWithLoadingThenRulesAndSwitches_tapOpensEditScreen() {
        val a = synchronized(stub) {
            // The rule is added while the lock still holds back the stub's answers, so the loading
            // text is checked before any answer and the first load sees both rules.
            open("Heating").also { stub.addRule("Wake", "Wake up", true, null) }
                .also { assertEquals(listOf("Loading rules…"), texts(it)) }
        }
        idleUntil { row(a, "Wake up") != null }
        assertEquals(listOf("Heating", "Wake up"), texts(a))
        // The switches follow each rule's active flag on the stub: Heating was added inactive and
        // Wake up active.
        assertEquals(listOf(false, true), texts(a).map { switch(a, it).isChecked })
        tap(a, "Wake up")
        assertEquals(listOf("Wake up"), texts(a))
    }

    @Test
    fun noRulesShowsText_noDevicesOffersInstall_controlOrInstallOpenAddList() {
        var a = open()
        idleUntil { texts(a) == listOf(str(R.string.rules_engine_no_rules_installed)) }
        // Without a device the screen only offers to add one. Its button finishes the activity and
        // sends the addDevice command to the main web view.
        a = open(device = false)
        idleUntil { texts(a).contains("Add device") }
        assertEquals(listOf(str(R.string.rules_engine_no_controllable_devices), "Add device"), texts(a))
        assertTrue(a.findViewById<View>(R.id.noControlImage).isShown)
        a.findViewById<View>(R.id.install_control_button_rules).performClick()
        idleUntil { webView().lastEvaluatedJavascript == "window.appCommand('main.open.addDevice')" }
        assertTrue(a.isFinishing)
        // Either extra opens the activity on the trigger list instead of the installed rules.
        for (extra in listOf("previousView" to "control", "Install" to true)) {
            a = open("Kept", extra = extra)
            idleUntil { row(a, "Home state change") != null }
        }
    }

    @Test
    fun toggleSetsRuleOnServer_failedAnswerShowsError() {
        val a = open("Night")
        idleUntil { row(a, "Night") != null }
        switch(a, "Night").performClick()
        idleUntil { stub.isActive("Night") == true }
        // Clearing the stub makes the next switch fail, and that shows exactly one error dialog.
        stub.clear()
        switch(a, "Night").performClick()
        idleUntil { ShadowDialog.getShownDialogs().isNotEmpty() }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(str(R.string.rules_engine_error_switch_rules), message())
    }

    @Test
    fun ruleWithoutDeviceIsForcedOffAndOffersDelete_yesDeletesNoKeeps() {
        val a = open("Lost", "Porch")
        idleUntil { row(a, "Lost") != null }
        // The first pass answers No twice, and the rule stays listed and inactive on the stub. The
        // second pass answers Yes to delete, and the stub drops the rule.
        for (yes in listOf(false, true)) {
            switch(a, "Lost").performClick()
            assertFalse(switch(a, "Lost").isChecked)
            assertEquals(str(R.string.rules_engine_device_not_found), message())
            answer(BUTTON_NEGATIVE)
            assertEquals(str(R.string.rules_engine_dialog_delete_rules_message), message())
            answer(if (yes) BUTTON_POSITIVE else BUTTON_NEGATIVE)
            idleUntil { yes == (row(a, "Lost") == null) }
            assertEquals(if (yes) null else false, stub.isActive("Lost"))
        }
        assertEquals(listOf("Porch"), texts(a))
    }

    @Test
    fun deleteRefusedByServer_keepsRuleListed() {
        val a = open("Lost", "Lost2")
        idleUntil { row(a, "Lost2") != null }
        // After clearing, only Lost2 is on the stub. Deleting Lost is therefore refused and it
        // stays listed, while Lost2 goes.
        stub.clear()
        stub.addRule("Lost2", "Lost2", false, "address.not-found")
        for (name in listOf("Lost", "Lost2")) {
            switch(a, name).performClick()
            answer(BUTTON_NEGATIVE)
            answer(BUTTON_POSITIVE)
        }
        idleUntil { row(a, "Lost2") == null }
        assertEquals(listOf("Lost"), texts(a))
    }

    @Test
    fun addShowsTutorialsUntilDoneThenTriggersAndRuleScreens() {
        // Each pair holds the step counts of the basics tutorial and of the chosen trigger's
        // tutorial. A tutorial finished once in this test shows 0 steps later, so the order of the
        // entries matters.
        for ((trigger, steps) in listOf("Time of day" to listOf(4, 5), "Time of day" to listOf(0, 0),
                "Device event" to listOf(0, 6), "Home state change" to listOf(0, 0))) {
            val a = open("Any")
            idleUntil { row(a, "Any") != null }
            val add = toolbar(a).menu.findItem(R.id.action_add)
            assertTrue(add.isVisible)
            toolbar(a).menu.performIdentifierAction(R.id.action_add, 0)
            idleUntil { a.supportFragmentManager.findFragmentById(R.id.rules_fragment_container) !is InstalledRulesFragment }
            val basics = wizard(a)
            assertEquals("New rule", toolbar(a).title)
            assertEquals("Choose what starts the rule.", a.rulesExplanation.text)
            // The triggers are every other text, starting from the first.
            assertEquals(listOf("Time of day", "Device event", "Home state change"), texts(a).slice(0..4 step 2))
            tap(a, trigger)
            assertEquals(steps, listOf(basics, wizard(a)))
            assertEquals(listOf(trigger), texts(a))
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletAddItemTakesTapsThroughItsActionView() {
        val a = open("Tab")
        idleUntil { row(a, "Tab") != null }
        val add = toolbar(a).menu.findItem(R.id.action_add_tablet)
        assertTrue(add.isVisible)
        // On sw600dp the add item is its own menu item, whose action view takes the tap and then
        // hides the item.
        add.actionView!!.performClick()
        assertFalse(add.isVisible)
    }

    @Test
    fun upOnHiddenListAsksToClose_backAtRootEndsSession() {
        var a = open("Away")
        idleUntil { row(a, "Away") != null }
        toolbar(a).menu.performIdentifierAction(R.id.action_add, 0)
        // Clicks through the four-step basics tutorial on the trigger screen.
        idleUntil { wizard(a) == 4 }
        // Up with the list hidden asks to close. No keeps the trigger screen, and Yes returns to
        // the installed rules.
        for (yes in listOf(false, true)) {
            up(a)
            assertEquals(str(R.string.rules_engine_close_rules_engine_message), message())
            answer(if (yes) BUTTON_POSITIVE else BUTTON_NEGATIVE)
            idleUntil { row(a, if (yes) "Away" else "Time of day") != null }
        }
        assertTrue(toolbar(a).menu.findItem(R.id.action_add).isVisible)
        PreferenceStore.putString(a, "RulesID", "7")
        // The main web view resumes and the session is enabled only after Back at the root closes
        // the rules engine, which also clears RulesID.
        assertFalse(webView().wasOnResumeCalled() || AppSessionStateHolder.getInstance().isEnabled)
        a.onBackPressed()
        assertTrue(a.isFinishing && webView().wasOnResumeCalled() && AppSessionStateHolder.getInstance().isEnabled)
        assertEquals("", PreferenceStore.getString(a, "RulesID"))
        // Opened straight on the trigger screen, Up followed by Yes finishes the activity.
        a = open("Away", extra = "Install" to true)
        idleUntil { row(a, "Time of day") != null }
        up(a)
        answer(BUTTON_POSITIVE)
        idleUntil { a.isFinishing }
    }
}
