/*
 * Binds a list of rule models to RecyclerView rows, each showing the rule's name and a switch set
 * from its active flag. Row taps and switch clicks go to the two listener fields, which the owner
 * must assign before any row is clicked, or the lateinit access throws. When a rule carries either
 * of two address-not-found warnings, the switch is forced back off before the toggle listener is
 * told, so the listener decides what happens to that rule.
 */
package selvetro

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.enel.mobile.nexo.R
import com.nordelia.viva.rulesEngine.model.RulesEngineDataModel

/**
 * Adapter to display installed rules
 */
class InstalledRulesAdapter(// installed rules
    private val rules: List<RulesEngineDataModel>
) : RecyclerView.Adapter<InstalledRulesAdapter.RuleViewHolder>() {

    lateinit var selectionListener: InstalledRulesAdapter.OnRuleSelectedListener
    lateinit var switchListener: InstalledRulesAdapter.OnSwitchToggledListener

    interface OnRuleSelectedListener {
        fun onRuleSelected(rule: RulesEngineDataModel)
    }

    interface OnSwitchToggledListener {
        fun onSwitchToggled(position: Int)
    }

    /**
     * Class to hold a view for the installed rules list
     */
    class RuleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ruleLabel: AppCompatTextView
        val ruleSwitch: Switch

        init {
            ruleLabel = view.findViewById(R.id.rules_label)
            ruleSwitch = view.findViewById(R.id.installed_rule_switch)
        }
    }

    /**
     * Called interface method when re-binding recycle view items
     * @param holder the view
     * @param position the position in the list
     */
    override fun onBindViewHolder(holder: RuleViewHolder, position: Int) {
        holder.ruleLabel.text = rules.get(position).name
        // The lambda keeps the position from bind time, which is correct only until the list
        // changes without a rebind.
        holder.itemView.setOnClickListener { onRuleClick(position, it) }
        holder.ruleSwitch.isChecked = rules.get(position).active
        // A click listener rather than a checked-change listener, so setting isChecked above while
        // binding never reports a toggle.
        holder.ruleSwitch.setOnClickListener { view -> onSwitchClick(position, holder, view) }
    }

    override fun getItemCount(): Int {
        return rules.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RuleViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.cell_installed_rules, parent, false)
        return RuleViewHolder(view)
    }

    /*
	 * Listeners
	 */
    private fun onRuleClick(position: Int, view: View?) {
        selectionListener.onRuleSelected(rules.get(position))
    }

    private fun onSwitchClick(position: Int, holder: RuleViewHolder, view: View?) {
        // The click has already flipped the switch; for these two warnings it is put back to off
        // so the row does not show a rule that cannot run as active.
        if ((rules.get(position)
                .warningMessage == "event.address.not-found" || rules.get(position)
                .warningMessage == "address.not-found")
        ) {
            holder.ruleSwitch.isChecked = false
        }
        switchListener.onSwitchToggled(position)
    }
}
