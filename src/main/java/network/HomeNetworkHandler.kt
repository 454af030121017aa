package network

import alarm.AlarmService
import android.content.Context
import util.PreferenceStore

/** The phone reached the home Wi-Fi: records when and tells the web code, if it runs. */
class HomeNetworkHandler(private val context: Context) {
    fun handle() {
        PreferenceStore.putString(context, "Home Network Time", System.currentTimeMillis().toString())
        AlarmService.getInstance()?.sendCommand("('main.homeNetwork')")
    }
}
