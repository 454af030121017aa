/*
 * Shows a single title for the trigger type passed in the arguments and asks the host to show its
 * close icon.
 */
package rulecreation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.enel.mobile.nexo.R
import com.nordelia.viva.rulesEngine.model.TriggerType
import rulesengine.RulesEngineListener

/** The screen of a new rule for the trigger type given in argument "triggerType". */
class RuleFragment : Fragment() {

    /**
     * The host activity must implement RulesEngineListener, and the arguments must hold a
     * TriggerType under "triggerType"; otherwise the casts throw.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        (requireActivity() as RulesEngineListener).showCloseIcon()
        val view = inflater.inflate(R.layout.fragment_rule, container, false) as TextView
        // The when covers every TriggerType, so adding a type breaks compilation until a title is
        // mapped for it.
        view.setText(when (requireArguments().getSerializable("triggerType") as TriggerType) {
            TriggerType.timeOfDay -> R.string.rules_engine_trigger_type_time_of_day
            TriggerType.deviceEvents -> R.string.rules_engine_trigger_type_device_event
            TriggerType.homeStateChange -> R.string.rules_engine_home_state_trigger_home_title
        })
        return view
    }
}
