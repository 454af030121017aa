/*
 * Drives WifiReceiver with wifi state broadcasts and reads back what it stores. Launching the main
 * screen registers the receiver. Each send posts a network state change and idles the main looper,
 * so the receiver has handled it before the asserts run. The steps go in a fixed order: connect to
 * the saved home access point, disconnect, then connect to another access point with the gateway
 * policy turned off.
 */
package com.nordelia.viva.REST

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo.DetailedState
import android.net.wifi.WifiManager
import android.os.Looper
import com.nordelia.viva.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import util.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class WifiReceiverTest {
    @Test
    fun wifiChanges_trackTheAccessPoint_runHomeHandling_andTellTheGatewayWhenAllowed() {
        TestSupport.pointAtStub()
        val app = TestSupport.app()
        // Counts the registered receivers that are WifiReceiver instances, so the check below sees
        // exactly one added by the launch.
        val receivers = { shadowOf(app).registeredReceivers.count { it.broadcastReceiver is WifiReceiver } }
        val before = receivers()
        TestSupport.launchMain()
        assertEquals(before + 1, receivers())
        val wifi = app.getSystemService(WifiManager::class.java)
        fun accessPoint(bssid: String) = shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setBSSID(bssid); shadowOf(it).setNetworkId(1) })
        fun send(state: DetailedState) {
            // Only the CONNECTED state is marked as connected in the network info.
            val info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, state == DetailedState.CONNECTED)
            app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info))
            shadowOf(Looper.getMainLooper()).idle()
        }
        val current = { PreferenceStore.getString(app, "Current Wifi Mac Address") }
        // The flag the receiver sets for the gateway, read from the "gateway" preferences, with
        // false when unset.
        val gateway = { app.getSharedPreferences("gateway", 0).getBoolean("wifiConnected", false) }

        accessPoint("aa:bb:cc:dd:ee:01")
        // Saves the access point set just above as home, so the connect below counts as coming
        // home.
        WifiReceiver.saveHomeBssid(app)
        send(DetailedState.CONNECTED)
        assertEquals("aa:bb:cc:dd:ee:01", current())
        assertTrue(WifiReceiver.isAtHome(app) && WifiReceiver.isWifiConnected(app) && gateway())
        assertNotEquals("", PreferenceStore.getString(app, "Home Network Time"))

        // Disconnecting resets the current address to "none" and clears both the at-home state and
        // the gateway flag.
        send(DetailedState.DISCONNECTED)
        assertEquals("none", current())
        assertFalse(WifiReceiver.isAtHome(app) || gateway())

        // Another access point with the gateway policy off: not at home, and the gateway is not told
        PreferenceStore.remove(app, "Home Network Time")
        // Removing the home time above lets the check below show that this connect writes no new
        // home time.
        PreferenceStore.putBoolean(app, "connectivity_policy", false)
        accessPoint("aa:bb:cc:dd:ee:02")
        send(DetailedState.CONNECTED)
        assertEquals("aa:bb:cc:dd:ee:02", current())
        assertFalse(WifiReceiver.isAtHome(app) || gateway())
        assertEquals("", PreferenceStore.getString(app, "Home Network Time"))
        // With wifi turned off, isWifiConnected reports false.
        wifi.setWifiEnabled(false)
        assertFalse(WifiReceiver.isWifiConnected(app))
    }
}
