package connectivity

import android.content.Context
import util.PreferenceStore

/** Whether the gateway's Wi-Fi connectivity is tracked: the stored "connectivity_policy" switch, on by default. */
class ConnectivityPolicy {
    companion object {
        fun isEnabled(context: Context): Boolean = PreferenceStore.getBoolean(context, "connectivity_policy", true)
    }
}
