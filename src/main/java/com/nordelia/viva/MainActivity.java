/*
 * Hosts the page that runs the alarm logic and passes the security drawer's requests to it.
 * onCreate records an installation id once, loads the local page, and binds an AlarmService to the
 * WebView. It then adds the drawer on first creation only, registers the Wi-Fi receiver, and
 * either starts the session or opens pre-authentication, depending on the "loggedIn" flag. Arm,
 * partial arm, disarm and forced disarm all pass syncAfterCommand, so the alarm state is
 * subscribed again after the page answers.
 */
package com.nordelia.viva;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.enel.mobile.nexo.R;
import com.nordelia.viva.REST.WifiReceiver;
import com.nordelia.viva.login.PreauthenticationActivity;
import com.nordelia.viva.security.AlarmCommand;
import com.nordelia.viva.security.AlarmState;
import com.nordelia.viva.security.SecurityCommunicator;
import com.nordelia.viva.security.SecurityDrawerFragment;

import java.util.Locale;
import java.util.UUID;

import alarm.AlarmService;
import logging.Logger;
import util.PreferenceStore;

/**
 * The start: hosts the web code's WebView and the security drawer, and opens onboarding when no
 * user is logged in.
 */
public class MainActivity extends AppCompatActivity implements SecurityDrawerListener {
    /**
     * The request code that onActivityResult checks, matching the password check of
     * AuthenticationActivity.
     */
    private static final int FORCED_DISARM_REQUEST = 1201;
    /**
     * Each onCreate overwrites this; it is null until the first activity is created.
     */
    private static MainActivity instance;

    private AlarmService alarmService;
    private WebView webView;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final WifiReceiver wifiReceiver = new WifiReceiver();
    // Once the web code has answered an arm or disarm, the state is synced again, which ends loading.
    private final ValueCallback<String> syncAfterCommand = answer -> refresh();

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Logger.getInstance().attach(this);

        // The installation's id and locale, sent with a sign-up.
        SharedPreferences foreground = getSharedPreferences("foreground", MODE_PRIVATE);
        // Written only when the id is missing, so both id and locale keep the values from the
        // first launch, even if the device locale changes later.
        if (!foreground.contains("app.uid")) {
            foreground.edit().putString("app.uid", UUID.randomUUID().toString())
                    .putString("app.locale", Locale.getDefault().toString()).apply();
        }

        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.main_webview);
        // Both settings are turned on before the page is loaded.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // From here, AlarmService.getInstance returns the service bound to this activity's
        // WebView.
        alarmService = new AlarmService(webView);
        webView.loadUrl("file:///android_asset/web/index.html");

        // When the activity is recreated, the fragment manager restores the drawer, so it is added
        // only on the first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.security_drawer_container, new SecurityDrawerFragment())
                    .commit();
        }

        IntentFilter wifiFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so it is not exported
        // to other apps.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(wifiReceiver, wifiFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wifiReceiver, wifiFilter);
        }

        // setLoggedIn writes this flag, and MissingTokenWorker clears it when no token is stored.
        if (PreferenceStore.getBoolean(this, "loggedIn")) {
            startSession();
        } else {
            // This activity stays below the pre-authentication screen.
            startActivity(new Intent(this, PreauthenticationActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(wifiReceiver);
        super.onDestroy();
    }

    private void startSession() {
        WorkRequestScheduler.beginPeriodicHighAccuracy(this);
        WorkRequestScheduler.enqueueMissingToken(this);
        WorkRequestScheduler.beginHighAccuracy(this);
        AlarmState.Companion.getOrCreate().subscribeAlarmCommands(this);
    }

    public void setLoggedIn(boolean loggedIn) {
        PreferenceStore.putBoolean(this, "loggedIn", loggedIn);
        if (loggedIn) {
            startSession();
        } else {
            // Logging out cancels the scheduled work and clears the alarm state, reversing
            // startSession.
            WorkRequestScheduler.cancelAllWork(this);
            AlarmState.Companion.reset();
        }
    }

    /** The web code's timers pause while another part of the app (the rules engine) is in front. */
    public void setActive(boolean active) {
        if (active) {
            webView.onResume();
        } else {
            webView.onPause();
        }
    }

    /** A lock or door sensor report changes the locks' state, so they are fetched again. */
    public void reportEvent(AlarmStatusAdapter type) {
        Logger.getInstance().log("MainActivity:: report received: " + type.getType());
        AlarmState.Companion.getOrCreate().subscribeLocks();
    }

    public void fetchAlarmStatus(ValueCallback<String> callback) {
        // This goes through SecurityCommunicator's own static path, not through this activity's
        // alarmService field.
        SecurityCommunicator.Companion.getAlarmStatus(callback);
    }

    public void fetchNsrUserInfo(ValueCallback<String> callback) {
        // The page's JSON answer comes back through the callback.
        alarmService.sendCommand("('main.getNsrUser')", callback);
    }

    public void fetchLocks(ValueCallback<String> callback) {
        SecurityCommunicator.getLocks(alarmService, callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user confirmed the disarm of a ringing alarm.
        if (requestCode == FORCED_DISARM_REQUEST && resultCode == RESULT_OK) {
            // After the page answers, syncAfterCommand refreshes the state.
            SecurityCommunicator.alarmOn(alarmService, SecurityCommunicator.AlarmStatus.FORCE_DISARMED, syncAfterCommand);
        }
    }

    @Override
    public void arm() {
        SecurityCommunicator.alarmOn(alarmService, SecurityCommunicator.AlarmStatus.ARMED, syncAfterCommand);
    }

    @Override
    public void partialArm() {
        SecurityCommunicator.alarmOn(alarmService, SecurityCommunicator.AlarmStatus.PARTIALLY_ARMED, syncAfterCommand);
    }

    @Override
    public void disarm() {
        SecurityCommunicator.alarmOn(alarmService, SecurityCommunicator.AlarmStatus.DISARMED, syncAfterCommand);
    }

    @Override
    public void setLockState(String lockId, boolean isLocked) {
        if (isLocked) {
            SecurityCommunicator.lockDoor(alarmService, lockId);
        } else {
            // Unlocking from the drawer passes false, so it never opens the door.
            SecurityCommunicator.unlockDoor(alarmService, lockId, false);
        }
    }

    @Override
    public void onLockSelected(String lockId) {
        // For lock "L1" the page gets window.appCommand('main.open.lock', 'L1').
        alarmService.sendCommand("('main.open.lock', '" + lockId + "')");
    }

    @Override
    public void refresh() {
        // This runs both for the drawer's refresh and through syncAfterCommand after each alarm
        // command.
        AlarmState.Companion.getOrCreate().subscribeAlarmCommands(this);
    }

    @Override
    public void onSettingsRequested() {
        alarmService.sendCommand("('main.open.securitySettings')");
    }

    @Override
    public void onInitStatus(AlarmCommand status) {
        Logger.getInstance().log("MainActivity:: alarm status " + status.getCommand());
    }

    @Override
    public void setSilentMode(boolean isEnabled) {
        // The boolean is added without quotes, e.g. ('main.silentMode', true), so the page
        // receives a boolean.
        alarmService.sendCommand("('main.silentMode', " + isEnabled + ")");
    }
}
