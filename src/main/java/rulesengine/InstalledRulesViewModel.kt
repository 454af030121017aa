/*
 * Each public call starts its own thread through load and returns a new LiveData, so repeated
 * calls make repeated requests instead of sharing a result.
 */
package rulesengine

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import api.ApiClient
import com.google.gson.reflect.TypeToken
import com.nordelia.viva.rulesEngine.model.RulesEngineDataModel
import java.lang.reflect.Type
import kotlin.concurrent.thread

/** The rules server's devices and installed rules; each call posts its answer, or null on an error. */
class InstalledRulesViewModel : ViewModel() {
    /**
     * The TypeToken keeps the element type, so ApiClient can parse a JSON array into
     * RulesEngineDataModel items.
     */
    private val listType = object : TypeToken<MutableList<RulesEngineDataModel>>() {}.type

    fun getControllableDevices(context: Context): LiveData<MutableList<RulesEngineDataModel>?> =
        load(context, "GET", "rules/devices", null, listType)

    fun getInstalledRules(context: Context): LiveData<MutableList<RulesEngineDataModel>?> =
        load(context, "GET", "rules/rules", null, listType)

    /**
     * Sends only the active flag in the body; the rule id goes in the path.
     */
    fun setRuleActive(context: Context, id: String, active: Boolean): LiveData<String?> =
        load(context, "PUT", "rules/rules/$id", mapOf("active" to active), String::class.java)

    fun deleteRule(context: Context, id: String): LiveData<String?> =
        load(context, "DELETE", "rules/rules/$id", null, String::class.java)

    private fun <T> load(context: Context, method: String, path: String, body: Any?, type: Type): LiveData<T?> {
        val data = MutableLiveData<T?>()
        // postValue is needed because this runs off the main thread; runCatching turns any thrown
        // error into null, so a failure and a null answer look the same.
        thread { data.postValue(runCatching { ApiClient.call<T>(method, path, body, type, context = context) }.getOrNull()) }
        return data
    }
}
