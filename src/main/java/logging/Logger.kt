/*
 * A single shared instance is used, and every writer funnels into the synchronized log, so lines
 * are written one at a time.
 */
package logging

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * App log: each line goes to logcat and is appended to vivalog.txt in filesDir once a context is
 * attached. VivaLogUploadWorker uploads that file.
 */
class Logger private constructor() {
    private var file: File? = null

    fun attach(context: Context) {
        file = logFile(context)
    }

    @Synchronized
    fun log(msg: String) {
        Log.i(TAG, msg)
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // Before attach, file is null and the line goes to logcat only.
        file?.appendText("$stamp $msg\n")
    }

    /**
     * Formats with the default locale and then logs; info is an alias for it.
     */
    fun logFormat(fmt: String, vararg args: Any?) = log(String.format(fmt, *args))

    fun info(fmt: String, vararg args: Any?) = logFormat(fmt, *args)

    fun error(msg: String) = log("ERROR $msg")

    companion object {
        private const val TAG = "Viva"
        private val instance = Logger()

        @JvmStatic
        fun getInstance(): Logger = instance

        // True for INFO and above, the level that log writes at through Log.i.
        @JvmStatic
        fun isLoggable(level: Int): Boolean = level >= Log.INFO

        // Returns an empty string when the file does not exist yet, and does not need attach.
        @JvmStatic
        fun readLog(context: Context): String = logFile(context).let { if (it.exists()) it.readText() else "" }

        private fun logFile(context: Context) = File(context.filesDir, "vivalog.txt")
    }
}
