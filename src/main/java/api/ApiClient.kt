/*
 * Sends JSON requests over HttpURLConnection and parses the answers with Gson. init must run first
 * unless each call passes a context, because baseUrl otherwise falls back to the stored
 * application context. request moves the blocking call onto the IO dispatcher. call joins base URL
 * and path, writes the body and reads the status, and it turns a status of 400 or more, or an
 * IOException, into ApiException.
 */
package api

import android.content.Context
import com.enel.mobile.nexo.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import util.PreferenceStore
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL

/**
 * JSON over HTTP to the app's server. The base URL is a setting: the stored "server_url"
 * preference when set, else the server_url string resource.
 */
object ApiClient {
    private val gson = Gson()
    private var appContext: Context? = null

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    @JvmStatic
    @JvmOverloads
    fun baseUrl(context: Context? = null): String {
        // Without init and without a context argument, the !! throws here.
        val ctx = context ?: appContext!!
        // An empty stored preference counts as unset and falls back to the resource.
        return PreferenceStore.getString(ctx, "server_url").ifEmpty { ctx.getString(R.string.server_url) }
    }

    suspend fun <T> request(method: String, path: String, body: Any?, type: Type, token: String? = null, context: Context? = null): T =
        withContext(Dispatchers.IO) { call<T>(method, path, body, type, token, context) }

    /** Blocking; throws ApiException with the server's message on an error answer or a failed connection. */
    fun <T> call(method: String, path: String, body: Any?, type: Type, token: String? = null, context: Context? = null): T {
        try {
            // The path is appended exactly as given, with no separator added.
            val connection = URL(baseUrl(context) + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            }
            val code = connection.responseCode
            // A null stream, which can happen when the server sends no body, reads as an empty
            // string.
            val text = (if (code >= 400) connection.errorStream else connection.inputStream)?.use { it.reader().readText() } ?: ""
            if (code >= 400) {
                // A body of {"message":"Wrong password"} gives "Wrong password"; a non-JSON body,
                // or one without a message field, is used whole.
                throw ApiException(runCatching { gson.fromJson(text, JsonObject::class.java).get("message").asString }.getOrDefault(text))
            }
            @Suppress("UNCHECKED_CAST")
            return if (type == String::class.java) text as T else gson.fromJson(text, type)
        } catch (e: IOException) {
            throw ApiException(e.message)
        }
    }
}
