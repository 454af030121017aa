package db

import android.content.Context

/** The phone's Wi-Fi link to the home gateway as last seen, kept in the "gateway" preference file. */
class GatewayDatabase private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("gateway", Context.MODE_PRIVATE)

    fun onWifiConnected() = save(true)

    fun onWifiDisconnected() = save(false)

    private fun save(connected: Boolean) =
        prefs.edit().putBoolean("wifiConnected", connected).putLong("changedAt", System.currentTimeMillis()).apply()

    companion object {
        private var instance: GatewayDatabase? = null

        @Synchronized
        fun getInstance(context: Context): GatewayDatabase = instance ?: GatewayDatabase(context).also { instance = it }
    }
}
