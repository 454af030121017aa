package util

import android.content.Context
import android.text.Spanned
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.text.HtmlCompat
import logging.Logger

/**
 * The app's stored settings (one SharedPreferences file) and the small helpers the screens share.
 */
object PreferenceStore {
    private const val FILE = "viva"

    /** The last status message saved, e.g. a failed barcode scan. */
    @JvmStatic
    var statusMessage: String? = null
        private set

    private fun prefs(context: Context?) = context!!.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    @JvmStatic
    fun getString(context: Context?, key: String): String = prefs(context).getString(key, "") ?: ""

    @JvmStatic
    fun putString(context: Context?, key: String, value: String?) = prefs(context).edit().putString(key, value).apply()

    @JvmStatic
    @JvmOverloads
    fun getBoolean(context: Context?, key: String, default: Boolean = false): Boolean = prefs(context).getBoolean(key, default)

    @JvmStatic
    fun putBoolean(context: Context?, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()

    @JvmStatic
    fun remove(context: Context?, key: String) = prefs(context).edit().remove(key).apply()

    /** All string values of the named preference file. */
    @JvmStatic
    fun getPreferences(context: Context?, name: String): Map<String, String> =
        context!!.getSharedPreferences(name, Context.MODE_PRIVATE).all.mapValues { it.value.toString() }

    @JvmStatic
    fun toStyledText(text: CharSequence): Spanned = HtmlCompat.fromHtml(text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)

    /** Hides the keyboard when a field loses focus and nothing else under root takes it. */
    @JvmStatic
    fun focusChangeListener(context: Context?, root: View) = View.OnFocusChangeListener { v, hasFocus ->
        if (!hasFocus && root.findFocus() == null) {
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    @JvmStatic
    fun saveStatusMessage(msg: String?) {
        statusMessage = msg
        log("Status: %s", msg)
    }

    @JvmStatic
    fun log(msg: String?, vararg args: Any?) = Logger.getInstance().log(if (args.isEmpty()) msg.toString() else String.format(msg.toString(), *args))

    @JvmStatic
    fun logError(msg: String, t: Throwable) = Logger.getInstance().error("$msg: $t")
}
