/*
 * Carries a rule's name from setRule to onCreateView through the fragment arguments.
 */
package editrule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.enel.mobile.nexo.R
import com.nordelia.viva.rulesEngine.model.RulesEngineDataModel

/** The screen of an installed rule; shows its name. */
class EditRuleFragment : Fragment() {

    /**
     * Must be called before the fragment is shown, because onCreateView requires arguments and
     * throws without them; kept in arguments, the name survives recreation.
     */
    fun setRule(rule: RulesEngineDataModel) {
        arguments = bundleOf("ruleName" to rule.name)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout's root must be a TextView for this cast to hold.
        val view = inflater.inflate(R.layout.fragment_rule, container, false) as TextView
        view.text = requireArguments().getString("ruleName")
        return view
    }
}
