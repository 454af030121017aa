package session

import com.nordelia.viva.MainActivity
import util.PreferenceStore

/** The rule being built is kept in stored keys while the rules engine is open. */
object RulesEngineSession {
    fun end() {
        for (key in listOf("RulesActions", "RulesID", "RulesTrigger", "availableDeviceForActions")) {
            PreferenceStore.remove(MainActivity.getInstance(), key)
        }
    }
}
