package uc

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Reads the JSON answers of the web code. */
object JsonHelper {
    private val gson = Gson()

    /** A JSON string value, e.g. "\"partial\"" -> partial; null when it is not one. */
    fun parseString(json: String?): String? = runCatching { gson.fromJson(json, String::class.java) }.getOrNull()

    fun <T> fromJson(json: String, type: TypeToken<T>): T = gson.fromJson(json, type)
}
