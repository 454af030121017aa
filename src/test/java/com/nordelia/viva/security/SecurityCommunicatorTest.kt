/*
 * Checks that SecurityCommunicator calls made back to back reach the web code as separate scripts,
 * in call order. Each script is evaluated only after the one before it is answered. Also checks
 * that a LOCK report fetches the locks again.
 */
package com.nordelia.viva.security

import alarm.AlarmService
import com.nordelia.viva.TestSupport
import com.nordelia.viva.security.SecurityCommunicator.AlarmStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityCommunicatorTest {
    @Test
    fun communicatorCalls_reachWebCodeOneAtATime_reportRefetchesLocks() {
        TestSupport.pointAtStub()
        val main = TestSupport.launchMain()
        val controller = AlarmService.getInstance()
        var installed = ""
        SecurityCommunicator.isAlarmInstalled(controller) { installed = it }
        SecurityCommunicator.alarmOn(controller, AlarmStatus.PARTIALLY_ARMED, null)
        SecurityCommunicator.lockDoor(controller, "L2")
        // Passing true sends openDoor, and passing false sends unlock.
        SecurityCommunicator.unlockDoor(controller, "L2", true)
        SecurityCommunicator.unlockDoor(controller, "L2", false)
        SecurityCommunicator.reportReceived(SecurityCommunicator.SecurityReportType.LOCK)
        assertEquals(listOf("('main.isAlarmInstalled')", "('main.alarmPartial')", "('main.lock', 'L2')",
            "('main.openDoor', 'L2')", "('main.unlock', 'L2')", "('main.getLocks')"),
            listOf("true", "null", "null", "null", "null", """[{"lockId":"L2","label":"Back"}]""").map { main.answer(it) })
        // The isAlarmInstalled callback gets the raw answer text.
        assertEquals("true", installed)
        // The getLocks answer replaced the lock list in AlarmState.
        assertEquals("Back", AlarmState.getOrCreate().getLocks().single().label)
    }
}
