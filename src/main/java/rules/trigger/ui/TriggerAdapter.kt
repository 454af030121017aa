/*
 * Shows a fixed list of trigger choices in a RecyclerView and reports a tapped row to its owner as
 * a TriggerType. onCreateViewHolder inflates one row layout per holder, and onBindViewHolder fills
 * the title, description and an icon chosen by the item's type, then attaches a click handler. On
 * a tap, handleItemClick maps the row back to a type and calls selectionListener, which the owner
 * must assign before the first tap.
 */
package rules.trigger.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.enel.mobile.nexo.R
import com.nordelia.viva.rulesEngine.model.TriggerType
import rulecreation.TriggerItem

class TriggerAdapter(private val triggerList: List<TriggerItem>) :
    RecyclerView.Adapter<TriggerAdapter.TriggerViewHolder>() {


    /**
     * Looks up the three child views once per inflated row, so binding a recycled row does not
     * search the view tree again.
     */
    class TriggerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val labelView: AppCompatTextView = view.findViewById(
            R.id.rule_label_add
        )
        val infoView: AppCompatTextView = view.findViewById(
            R.id.rule_info_add
        )
        val iconView: ImageView = view.findViewById(R.id.rule_icon)
    }

    interface TriggerSelectionListener {
        fun onTriggerSelected(triggerType: TriggerType)
    }

    /**
     * Kotlin throws UninitializedPropertyAccessException if this is read before it is assigned, so
     * a tap before the owner sets it crashes.
     */
    lateinit var selectionListener: TriggerSelectionListener

    override fun onBindViewHolder(holder: TriggerViewHolder, i: Int) {
        holder.labelView.text = triggerList[i].title
        holder.infoView.text = triggerList[i].description
        // Each bind replaces the row's listener, so a recycled holder reports the position it was
        // last bound to.
        holder.itemView.setOnClickListener { v -> handleItemClick(this, i, holder, v) }
        // Only the three listed types set an icon; any other type leaves the image view unchanged.
        when (triggerList[i].triggerType) {
            TriggerType.timeOfDay -> holder.iconView.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.iconView.context, R.drawable.rule_time_of_day)
            )
            TriggerType.deviceEvents -> holder.iconView.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.iconView.context, R.drawable.rule_event)
            )
            TriggerType.homeStateChange -> holder.iconView.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.iconView.context, R.drawable.rule_home_state)
            )
            else -> {}
        }
    }

    override fun getItemCount() = triggerList.size


    override fun onCreateViewHolder(parent: ViewGroup, i: Int): TriggerViewHolder {
        // attachToRoot is false because RecyclerView adds the row to itself when it lays the row
        // out.
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_add_rule, parent, false)
        return TriggerViewHolder(itemView)
    }

    // The selected trigger is resolved from the item's title text.
    private fun handleItemClick(adapter: TriggerAdapter, i: Int, holder: TriggerViewHolder, v: View) {
        val triggerId = adapter.triggerList[i].title
        // A row whose title matches the time-of-day string sends timeOfDay. A title that matches
        // none of the three strings sends no callback at all.
        if (triggerId == holder.itemView.context.getString(R.string.rules_engine_trigger_type_time_of_day)) {
            adapter.selectionListener.onTriggerSelected(TriggerType.timeOfDay)
        } else if (triggerId == holder.itemView.context.getString(R.string.rules_engine_trigger_type_device_event)) {
            adapter.selectionListener.onTriggerSelected(TriggerType.deviceEvents)
        } else if (triggerId == holder.itemView.context.getString(R.string.rules_engine_trigger_home_state)) {
            adapter.selectionListener.onTriggerSelected(TriggerType.homeStateChange)
        }
    }
}
