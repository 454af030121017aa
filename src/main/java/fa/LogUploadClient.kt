package fa

import android.content.Context
import api.ApiClient

/** Uploads the app log to the server ("upload/log"); blocking, throws ApiException on failure. */
class LogUploadClient(private val context: Context) {
    fun uploadLog(contents: String) {
        ApiClient.call<Any?>("POST", "upload/log", mapOf("log" to contents), Any::class.java, context = context)
    }
}
