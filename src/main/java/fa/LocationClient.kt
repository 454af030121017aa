package fa

import android.content.Context
import api.ApiClient
import logging.Logger
import kotlin.concurrent.thread

/** Sends location reports to the server ("upload/location"). */
class LocationClient(private val context: Context) {
    private var synchronous = false

    /** True: reportLocation blocks and throws on failure; false: it sends on a new thread and logs a failure. */
    fun setSynchronous(synchronous: Boolean) {
        this.synchronous = synchronous
    }

    fun reportLocation(latitude: Double?, longitude: Double?, accuracy: Int, caller: Class<*>, callerName: String?) {
        val body = mapOf("latitude" to latitude, "longitude" to longitude, "accuracy" to accuracy,
            "caller" to caller.simpleName, "callerName" to callerName)
        val send = { ApiClient.call<Any?>("POST", "upload/location", body, Any::class.java, context = context) }
        if (synchronous) send() else thread { runCatching(send).onFailure { Logger.getInstance().error("Location report failed: $it") } }
    }
}
