/*
 * Runs the location, geofence and wifi-warning workers through runEnqueued against the stub server
 * and Robolectric's location, wifi and notification shadows. fix sets the GPS provider's last
 * known location, which is the fix these workers read. Each test first sets up preferences and
 * shadows, then runs the enqueued worker and checks preferences, the stub's recorded uploads or
 * the posted notifications.
 */
package com.nordelia.viva.location

import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import androidx.work.ListenableWorker.Result
import com.enel.mobile.nexo.R
import com.nordelia.viva.NotificationIds
import com.nordelia.viva.TestSupport
import com.nordelia.viva.WorkRequestScheduler
import com.nordelia.viva.enqueued
import com.nordelia.viva.runEnqueued
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import util.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class LocationWorkersTest {
    private fun fix(latitude: Double, longitude: Double, accuracy: Float) {
        val manager = TestSupport.app().getSystemService(LocationManager::class.java)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER)
            .apply { this.latitude = latitude; this.longitude = longitude; this.accuracy = accuracy })
    }

    @Test
    fun sessionHighAccuracyWork_reportsTheFixToTheLocationServer_andFailsWhenTheServerFails() {
        TestSupport.pointAtStub()
        val app = TestSupport.app()
        PreferenceStore.putBoolean(app, "loggedIn", true)
        TestSupport.launchMain()
        // Without a last known location the worker fails and enqueues no report.
        assertEquals(Result.failure(), runEnqueued("HighAccuracyLocationWorker"))
        assertTrue(enqueued("ReportLocationToServer").isEmpty())

        fix(45.5, 9.25, 150.4f)
        // With a fix the worker succeeds and enqueues a report, which then runs and uploads to the
        // stub.
        assertEquals(Result.success(), runEnqueued("HighAccuracyLocationWorker"))
        assertEquals(Result.success(), runEnqueued("ReportLocationToServer"))
        // The stub records the coordinates together with both caller fields.
        assertEquals(mapOf("latitude" to 45.5, "longitude" to 9.25, "accuracy" to 2.0, "caller" to "ReportLocationWorker",
            "callerName" to "HighAccuracyLocationWorker"), TestSupport.stub.uploads.locations().last())
        // The stub fails the next report, so running the same enqueued request again fails.
        TestSupport.stub.uploads.failNextLocationReport()
        assertEquals(Result.failure(), runEnqueued("ReportLocationToServer"))
    }

    @Test
    fun geofenceRefresh_movesTheHomeToTheFixOnlyOnTheHomeWifi() {
        TestSupport.pointAtStub()
        val app = TestSupport.app()
        WorkRequestScheduler.beginRefreshGeofences(app)
        fix(45.5, 9.25, 10f)
        PreferenceStore.putString(app, "Home Wifi Mac Address", "aa:bb:cc:dd:ee:01")
        PreferenceStore.putString(app, "Current Wifi Mac Address", "aa:bb:cc:dd:ee:02")
        // Home and current access points differ here, so the refresh succeeds but leaves the home
        // latitude unset.
        assertEquals(Result.success(), runEnqueued("GeofenceRefreshWorker"))
        assertEquals("", PreferenceStore.getString(app, "Home Latitude"))
        PreferenceStore.putString(app, "Current Wifi Mac Address", "aa:bb:cc:dd:ee:01")
        assertEquals(Result.success(), runEnqueued("GeofenceRefreshWorker"))
        // On the home access point, the fix's coordinates are saved as strings.
        assertEquals(listOf("45.5", "9.25"), listOf("Home Latitude", "Home Longitude").map { PreferenceStore.getString(app, it) })
    }

    @Test
    fun wifiWarning_isPostedOnlyWhenWifiIsNotConnected() {
        TestSupport.pointAtStub()
        val app = TestSupport.app()
        WorkRequestScheduler.enqueueWifiWarning(app)
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Network id 1 counts as connected, so no warning is posted.
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(1) })
        assertEquals(Result.success(), runEnqueued("WifiWarningWorker"))
        assertEquals(0, notifications.size())
        // -1 is the platform's network id for no network; it posts the warning under
        // WIFI_WARNING_ID.
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(-1) })
        assertEquals(Result.success(), runEnqueued("WifiWarningWorker"))
        val warning = notifications.getNotification(NotificationIds.WIFI_WARNING_ID)
        assertEquals(app.getString(R.string.wifi_warning_text), shadowOf(warning).contentTitle)
    }
}
