/*
 * Tracks which Wi-Fi access point the phone is on by storing its BSSID in preferences, and
 * compares it with a saved home BSSID. onReceive handles network state changes. On connect, it
 * notifies the alarm service on older Android versions, saves the current BSSID, runs the home
 * network handler when that BSSID matches home, and informs the gateway database when the
 * connectivity policy is enabled. On disconnect, it stores "none" as the current address. The
 * static helpers can also be called on their own to save the home BSSID or to test the connection
 * and home state.
 */
package com.nordelia.viva.REST;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import alarm.AlarmService;

import connectivity.ConnectivityPolicy;

import db.GatewayDatabase;

import logging.Logger;

import network.HomeNetworkHandler;

import util.PreferenceStore;

/*
 * Listen to wifi connection changes, handle certain updates that
 * occur when the phone is connected to the home network.
 */
public class WifiReceiver extends BroadcastReceiver {

    public static boolean isAtHome(Context context) {
        String currentMac = PreferenceStore.getString(context, "Current Wifi Mac Address");
        String homeMac = PreferenceStore.getString(context, "Home Wifi Mac Address");

        // Both stored addresses must be non-empty and equal. After a disconnect the current value
        // is "none", which saveBssid never stores as home because it needs more than five
        // characters.
        return (!currentMac.isEmpty() && !homeMac.isEmpty() && (currentMac.compareTo(homeMac) == 0));
    }

    public static boolean isWifiConnected(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            WifiInfo connInfo = wifiManager.getConnectionInfo();
            // note: getNetworkId() returns -1 if not connected
            return connInfo.getNetworkId() != -1;
        }

        return false;
    }

    private static boolean saveBssid(Context context, String preference, String name) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String bssid = wifiInfo.getBSSID();
        boolean result = false;
        // A missing BSSID, or one of five characters or fewer, leaves the stored values unchanged
        // and returns false.
        if (bssid != null && bssid.length() > 5) {
            PreferenceStore.putString(context, preference, bssid);
            // The SSID is saved as well, but only for the home preference.
            if (preference.equals("Home Wifi Mac Address"))
                PreferenceStore.putString(context, "Home Wifi SSID", wifiInfo.getSSID());
            result = true;
        }
        if (Logger.isLoggable(Log.INFO)) {
            Logger.getInstance().info("Wifi " + name + " saveBSSID: %s", wifiInfo.getSSID());
        }
        return result;
    }

    /*
     * Track the connected wifi network and react to connects and disconnects.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null) {
                if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    if (Logger.isLoggable(Log.INFO)) {
                        Logger.getInstance().log( "WifiReceiver isConnected");
                    }
                    // Sent only on API 23 and below, and only when an AlarmService instance
                    // exists.
                    if (AlarmService.getInstance() != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        AlarmService.getInstance().sendCommand("('internetIsConnected')");
                    }
                    // Only when connected to the home network
                    if(saveCurrentBssid(context) && isAtHome(context)) {
                        new HomeNetworkHandler(context).handle();
                    }

                    if (ConnectivityPolicy.Companion.isEnabled(context)) {
                        GatewayDatabase.Companion.getInstance(context.getApplicationContext()).onWifiConnected();
                    }
                } else if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                    if (Logger.isLoggable(Log.INFO)) {
                        Logger.getInstance().log("WifiReceiver Disconnected");
                    }
                    // Overwrites the address so that isAtHome reports false until the next connect
                    // saves a new BSSID.
                    PreferenceStore.putString(context, "Current Wifi Mac Address", "none");

                    if (ConnectivityPolicy.Companion.isEnabled(context)) {
                        GatewayDatabase.Companion.getInstance(context.getApplicationContext()).onWifiDisconnected();
                    }
                }
            }
        }
    }

    public static boolean saveCurrentBssid(Context context) { return saveBssid(context, "Current Wifi Mac Address", "current"); }
    public static void saveHomeBssid(Context context) { saveBssid(context, "Home Wifi Mac Address", "home"); }
}
