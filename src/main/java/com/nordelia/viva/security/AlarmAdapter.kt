/*
 * Renders a RecyclerView of security cards from what AlarmState.getOrCreate() reports: an alarm
 * arming card, at most one insurance card (purchase, remaining time or recharge) and one card per
 * lock. When there are no cards, it shows a single partner placeholder card. Controller callbacks
 * post a refresh to the main looper, where buildItems produces a fresh list and DiffCallback
 * compares it with the previous one, so only changed rows rebind. Each view holder keeps the item
 * it last bound. User actions either write straight to the controller (arming, insurance toggle)
 * or go to the external listener (purchase, recharge, lock, unlock), and a disabled card shows the
 * refresh toast instead.
 */
package com.nordelia.viva.security

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.enel.mobile.nexo.R
import app.brand.BrandConfig
import util.PreferenceStore
import kotlin.math.max

/**
 * Shows the security cards built from AlarmState and rebuilds them on every controller
 * callback it receives. User actions go to `listener`; the adapter's own action callbacks do
 * nothing.
 */
class AlarmAdapter(private val listener: AlarmEventListener?) :
    RecyclerView.Adapter<AlarmAdapter.ItemViewHolder<out AlarmAdapter.AlarmItem>>(),
    AlarmEventListener {

    /**
     * Starts empty, so the placeholder card is shown until the first posted refresh replaces the
     * list; applyDiff is the only place that assigns it.
     */
    private var items: ArrayList<AlarmItem> = arrayListOf()

    /**
     * Reads the controller once per call and returns cards in a fixed order: the alarm card, then
     * at most one insurance card, then one card per lock. Insurance cards are only considered when
     * an alarm card exists. Example: status not NO_ALARM, connection ACTIVE, balance 0 and two
     * locks give [AlarmStateItem, RechargeItem, LockItem, LockItem]. Every card's enabled flag is
     * the inverse of isLoading, so all cards turn disabled together while the controller loads.
     */
    private fun buildItems(): ArrayList<AlarmItem> {
        val list = arrayListOf<AlarmItem>()
        val controller = AlarmState.getOrCreate()

        // Alarm card
        if (controller.getAlarmStatus() != AlarmCommand.NO_ALARM) {
            // Any arm state other than ARMED or DISARMED, such as PARTIALLY_ARMED, selects the
            // middle YES_NO switch.
            val mappedState = when (controller.getArmState()) {
                ArmingState.ARMED -> SwitchState.YES
                ArmingState.DISARMED -> SwitchState.NO
                else -> SwitchState.YES_NO
            }

            // Passed as the item's checked flag; AlarmViewHolder.bind uses it to flag the activate
            // and partial switches, not to select them.
            val showInsuranceSwitch = controller.hasWallet() && controller.isInsuranceEnabled()
            // The last argument picks view type 6, and with it the layout that has the partial
            // switch, only for ALARM_WITH_PARTIAL.
            list.add(AlarmStateItem(mappedState, showInsuranceSwitch, !controller.isLoading(),
                controller.getAlarmStatus() == AlarmCommand.ALARM_WITH_PARTIAL))

            // Insurance card
            if (controller.getConnectionState() == InsuranceStatus.ACTIVE) {
                // A positive balance shows the remaining-time card with the insurance toggle; a
                // balance of zero or below shows the recharge card instead.
                if (controller.getBalance() > 0) {
                    list.add(InsuranceRemainingItem(
                        remainingMinutes = controller.getBalanceMinutes(),
                        checked = controller.isInsuranceEnabled(),
                        enabled = !controller.isLoading()
                    ))
                } else {
                    list.add(RechargeItem(enabled = !controller.isLoading()))
                }
            } else if (controller.getConnectionState() == InsuranceStatus.PURCHASE) {
                // Connection states other than ACTIVE and PURCHASE add no insurance card.
                list.add(PurchaseItem(enabled = !controller.isLoading()))
            }
        }

        // Lock cards
        for (lock in controller.getLocks()) {
            // A lock counts as having a door sensor when either flag is set, which changes its
            // subtitle texts; checked defaults to false when isOpened is null.
            list.add(LockItem(
                lockId = lock.lockId,
                label = lock.label,
                doorSensor = lock.doorHasSensor || lock.isDoorOpener,
                locked = lock.locked,
                unlatch = lock.unlatch,
                checked = lock.isOpened ?: false,
                enabled = !controller.isLoading()
            ))
        }

        return list
    }

    /**
     * item keeps the model from the last bind so that click and switch handlers can act on it
     * later. bind takes the base type, and each subclass ignores models of other classes, leaving
     * item unchanged.
     */
    abstract class ItemViewHolder<T : AlarmItem>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        protected var item: T? = null
        abstract fun bind(model: AlarmItem)
    }

    /**
     * Never returns 0: an empty list still reports one row, the placeholder that getItemViewType
     * maps to type 5.
     */
    override fun getItemCount(): Int {
        return max(1, items.size)
    }

    override fun getItemViewType(position: Int): Int {
        if (items.isEmpty()) {
            return 5
        }
        // With a non-empty list the count equals items.size, so position is a valid index here.
        return items[position].type
    }

    override fun onBindViewHolder(holder: ItemViewHolder<out AlarmItem>, position: Int) {
        // The placeholder row has no item, so its holder is never bound; DefaultViewHolder fills
        // its texts when created instead.
        if (!items.isEmpty() && position < items.size) {
            val item = items[position]
            holder.bind(item)
        }
    }

    /**
     * A view type outside 0 to 6 falls back to the alarm card without the partial switch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<out AlarmItem> {
        // The alarm layout follows the view type, which buildItems takes from alarmStatus, so a
        // status change to or from the partial variant brings a holder with the other layout.
        return when (viewType) {
            // alarm card, type 6 with the partial switch
            0, 6 -> AlarmViewHolder(
                parent,
                viewType == 6,
                AlarmSwitchGroup()
            )
            // insurance purchase card
            1 -> ActivateInsuranceViewHolder(parent)
            // insurance enable/disable card
            2 -> EnableInsuranceViewHolder(parent)
            // recharge card
            3 -> RechargeInsuranceViewHolder(parent)
            // locks
            4 -> UnlockDoorsViewHolder(parent)
            // default partner card
            5 -> DefaultViewHolder(parent)

            else -> AlarmViewHolder(parent, false, AlarmSwitchGroup())
        }
    }

    /**
     * Compares the list saved before a rebuild with the fresh one from buildItems, using the same
     * sizes as getItemCount so that the placeholder row takes part. A placeholder position lies
     * beyond its list, so both checks return false for it and DiffUtil treats it as removed or
     * inserted. For example, going from an empty list to two cards gives one removal and two
     * insertions.
     */
    class DiffCallback(
        private val oldItems: ArrayList<AlarmItem>,
        private val newItems: ArrayList<AlarmItem>
    ) : DiffUtil.Callback() {
        // The adapter counts the placeholder row of an empty list, so the diff does too.
        override fun getOldListSize() = max(1, oldItems.size)

        override fun getNewListSize() = max(1, newItems.size)

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Identity is the view type alone. Every LockItem shares type 4, so any two locks
            // count as the same item whatever their lockId; areContentsTheSame tells them apart.
            return oldItems.size > oldItemPosition && newItems.size > newItemPosition && oldItems[oldItemPosition].type == newItems[newItemPosition].type
        }

        /**
         * Besides type, checked and enabled are compared, plus state for alarm cards,
         * remainingMinutes for insurance cards and every field of a lock card.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // The old list holds the same objects that the holders mutate, because applyDiff
            // copies only the list, so user changes to checked, state or locked are already in the
            // old values. Example: after an unlock tap sets locked to false, a rebuild where the
            // controller also reports the lock unlocked compares equal, and the row is not
            // rebound.
            return (oldItems.size > oldItemPosition && newItems.size > newItemPosition &&
                    oldItems[oldItemPosition].type == newItems[newItemPosition].type &&
                    oldItems[oldItemPosition].checked == newItems[newItemPosition].checked &&
                    oldItems[oldItemPosition].enabled == newItems[newItemPosition].enabled &&
                    // alarm
                    (oldItems[oldItemPosition] !is AlarmStateItem || newItems[newItemPosition] is AlarmStateItem && (oldItems[oldItemPosition] as AlarmStateItem).state == (newItems[newItemPosition] as AlarmStateItem).state) &&
                    // insurance remaining minutes
                    (oldItems[oldItemPosition] !is InsuranceRemainingItem || newItems[newItemPosition] is InsuranceRemainingItem && (oldItems[oldItemPosition] as InsuranceRemainingItem).remainingMinutes == (newItems[newItemPosition] as InsuranceRemainingItem).remainingMinutes) &&
                    // lock
                    (oldItems[oldItemPosition] !is LockItem || newItems[newItemPosition] is LockItem && (oldItems[oldItemPosition] as LockItem).let { old -> (newItems[newItemPosition] as LockItem).let { new ->
                        old.lockId == new.lockId && old.label == new.label && old.doorSensor == new.doorSensor && old.locked == new.locked && old.unlatch == new.unlatch } }))
        }
    }

    /**
     * type is the RecyclerView view type. 0 to 4 map to the item classes below (6 is the alarm card
     * with the partial switch), and 5 is reserved for the empty placeholder.
     */
    abstract class AlarmItem(val type: Int, var checked: Boolean, val enabled: Boolean)

    /**
     * partial only chooses the view type, 6 instead of 0; state holds the switch selection and is
     * also changed by AlarmViewHolder.onSwitched.
     */
    class AlarmStateItem(var state: SwitchState, checked: Boolean, enabled: Boolean, partial: Boolean = false) :
        AlarmItem(if (partial) 6 else 0, checked, enabled)
    class PurchaseItem(checked: Boolean = false, enabled: Boolean = true) : AlarmItem(1, checked, enabled)
    class InsuranceRemainingItem(val remainingMinutes: Int, checked: Boolean, enabled: Boolean) : AlarmItem(2, checked, enabled)
    class RechargeItem(checked: Boolean = false, enabled: Boolean = true) : AlarmItem(3, checked, enabled)
    /**
     * locked is mutable because UnlockDoorsViewHolder flips it on tap, ahead of the next rebuild.
     */
    class LockItem(
        val lockId: String,
        val label: String,
        val doorSensor: Boolean,
        var locked: Boolean,
        val unlatch: Boolean,
        checked: Boolean,
        enabled: Boolean
    ) : AlarmItem(4, checked, enabled)

    /**
     * Inflates the layout with or without the partial switch according to withPartial, and
     * registers the two or three switches with group and with this holder as their listener. Each
     * holder created by onCreateViewHolder gets its own AlarmSwitchGroup.
     */
    inner class AlarmViewHolder(
        parent: ViewGroup,
        withPartial: Boolean = false,
        private val group: AlarmSwitchGroup = AlarmSwitchGroup()
    )
        : ItemViewHolder<AlarmStateItem>(LayoutInflater.from(parent.context).inflate(if (withPartial) R.layout.card_alarm_with_partial else R.layout.card_alarm_no_partial, parent, false)),
        SwitchListener {

        init {
            // partialSwitch is looked up as nullable and skipped when the inflated layout does not
            // contain it.
            itemView.findViewById<InsuranceSwitchView>(R.id.switchActivate).also { group.addSwitch(it) }
            itemView.findViewById<AlarmSwitchView>(R.id.switchDeactivate).also { group.addSwitch(it) }
            itemView.findViewById<InsuranceSwitchView?>(R.id.partialSwitch)?.also { group.addSwitch(it) }

            itemView.findViewById<InsuranceSwitchView>(R.id.switchActivate).setOnSwitchedListener(this)
            itemView.findViewById<AlarmSwitchView>(R.id.switchDeactivate).setOnSwitchedListener(this)
            itemView.findViewById<InsuranceSwitchView?>(R.id.partialSwitch)?.setOnSwitchedListener(this)

            // Clicks on the settings area show the refresh toast; bind makes the area visible only
            // while the card is disabled.
            itemView.findViewById<View>(R.id.settingsArea).also { settingsArea ->
                settingsArea.setOnTouchListener { v, event ->
                    onTouch(v, event)
                }
                settingsArea.setOnClickListener { v ->
                    openSettings(this, v)
                }
            }
        }

        /**
         * Acts only when a switch becomes checked: the button's id picks the new SwitchState for
         * the bound item and the matching ArmingState for the controller. When the layout has no
         * partial switch, the third branch compares against null and never matches.
         */
        override fun onSwitched(button: AlarmSwitchView, checked: Boolean) {
            if (checked) {
                when (button.id) {
                    itemView.findViewById<InsuranceSwitchView>(R.id.switchActivate).id -> {
                        item?.state = SwitchState.YES
                        AlarmState.getOrCreate().setArmState(ArmingState.ARMED)
                    }

                    itemView.findViewById<AlarmSwitchView>(R.id.switchDeactivate).id -> {
                        item?.state = SwitchState.NO
                        AlarmState.getOrCreate().setArmState(ArmingState.DISARMED)
                    }

                    itemView.findViewById<InsuranceSwitchView?>(R.id.partialSwitch)?.id -> {
                        item?.state = SwitchState.YES_NO
                        AlarmState.getOrCreate().setArmState(ArmingState.PARTIALLY_ARMED)
                    }
                }
            }
        }

        /**
         * Marks as selected the switch that matches the state, and flags the activate and partial
         * switches when checked is set, that is, when the wallet and insurance are both on. The
         * settings area is shown while the item is disabled and hidden otherwise.
         */
        override fun bind(model: AlarmItem) {
            if (model is AlarmStateItem) {
                item = model
                itemView.findViewById<InsuranceSwitchView>(R.id.switchActivate).isSelected = model.state == SwitchState.YES
                itemView.findViewById<InsuranceSwitchView?>(R.id.partialSwitch)?.isSelected = model.state == SwitchState.YES_NO
                itemView.findViewById<AlarmSwitchView>(R.id.switchDeactivate).isSelected = model.state == SwitchState.NO

                itemView.findViewById<InsuranceSwitchView>(R.id.switchActivate).setIsFlagged(model.checked)
                itemView.findViewById<InsuranceSwitchView?>(R.id.partialSwitch)?.setIsFlagged(model.checked)

                itemView.findViewById<View>(R.id.settingsArea).visibility = if (model.enabled) View.GONE else View.VISIBLE
            }
        }


        /**
         * Consumes every touch event it receives and performs one click when the touch ends.
         */
        private fun onTouch(v: View?, event: MotionEvent): Boolean {
            // Returning true keeps the view's own touch handling from running, so the click comes
            // only from performClick on ACTION_UP.
            if (event.action == MotionEvent.ACTION_UP) v?.performClick()
            return true
        }

        private fun openSettings(holder: AlarmViewHolder, v: View) {
            holder.itemView.context.showRefreshToast()
        }
    }

    /**
     * Purchase card: its action button calls the listener's onPurchaseInsurance when the bound
     * item is enabled, and otherwise shows the refresh toast.
     */
    inner class ActivateInsuranceViewHolder(parent: ViewGroup)
        : ItemViewHolder<PurchaseItem>(LayoutInflater.from(parent.context).inflate(R.layout.card_alarm_activate_insurance, parent, false)) {

        init {
            itemView.findViewById<AppCompatTextView>(R.id.actionButton).apply {
                this.setOnClickListener { v ->
                    onActivateClick(this@ActivateInsuranceViewHolder, this@AlarmAdapter, v)
                }
            }
        }

        /**
         * The texts come from fixed string resources; the item only supplies enabled, which is
         * read at click time.
         */
        override fun bind(model: AlarmItem) {
            if (model is PurchaseItem) {
                item = model
                itemView.context?.also { context ->
                    itemView.findViewById<AppCompatTextView>(R.id.titleText).setText(context.getString(R.string.einsurance_activate_title))
                    itemView.findViewById<AppCompatTextView>(R.id.tvSubtitle).setText(context.getString(R.string.einsurance_activate_subtitle))
                    itemView.findViewById<AppCompatTextView>(R.id.actionButton).setText(context.getString(R.string.einsurance_activate_button))
                }
            }
        }

        /**
         * A tap before any bind finds item null, which counts as disabled and shows the toast.
         */
        private fun onActivateClick(holder: ActivateInsuranceViewHolder, adapter: AlarmAdapter, v: View) {
            if (holder.item?.enabled == true) {
                adapter.listener?.onPurchaseInsurance()
            } else {
                holder.itemView.context.showRefreshToast()
            }
        }
    }

    /**
     * Remaining-time card: the toggle writes the insurance flag straight to the controller, while
     * the enable button goes to the listener's onInsuranceRequest.
     */
    inner class EnableInsuranceViewHolder(parent: ViewGroup)
        : ItemViewHolder<InsuranceRemainingItem>(LayoutInflater.from(parent.context).inflate(R.layout.card_alarm_enable_insurance, parent, false)),
        CompoundButton.OnCheckedChangeListener {

        init {
            itemView.findViewById<ImageButton>(R.id.enableButton).apply {
                this.setOnClickListener { v ->
                    onEnableClick(this@EnableInsuranceViewHolder, this@AlarmAdapter, v)
                }
            }
        }

        override fun bind(model: AlarmItem) {
            if (model is InsuranceRemainingItem) {
                // Detach the listener so restoring the checked state below does not fire it
                itemView.findViewById<SwitchCompat>(R.id.insuranceToggle).setOnCheckedChangeListener(null)
                item = model
                itemView.context?.also { context ->
                    itemView.findViewById<AppCompatTextView>(R.id.remainingText).setText(String.format(context.getString(R.string.einsurance_remaining_time), model.remainingMinutes))
                    itemView.findViewById<SwitchCompat>(R.id.insuranceToggle).isChecked = model.checked
                    itemView.findViewById<SwitchCompat>(R.id.insuranceToggle).isEnabled = model.enabled
                    // The listener is attached again only after isChecked and isEnabled are
                    // restored, so a rebind never echoes the stored value back to the controller.
                    itemView.findViewById<SwitchCompat>(R.id.insuranceToggle).setOnCheckedChangeListener(this)
                }
            }
        }

        /**
         * Updates the bound item too, so the next diff sees the new checked value in the old list
         * and does not rebind the row if the controller agrees.
         */
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            item?.checked = isChecked
            AlarmState.getOrCreate().setInsuranceEnabled(isChecked)
        }

        private fun onEnableClick(holder: EnableInsuranceViewHolder, adapter: AlarmAdapter, v: View) {
            if (holder.item?.enabled == true) {
                adapter.listener?.onInsuranceRequest()
            } else {
                holder.itemView.context.showRefreshToast()
            }
        }
    }

    /**
     * Recharge card: reuses the purchase layout with recharge texts and, like the enable button of
     * the remaining-time card, calls onInsuranceRequest.
     */
    inner class RechargeInsuranceViewHolder(parent: ViewGroup)
        : ItemViewHolder<RechargeItem>(LayoutInflater.from(parent.context).inflate(R.layout.card_alarm_activate_insurance, parent, false)) {

        init {
            itemView.findViewById<AppCompatTextView>(R.id.actionButton).apply {
                this.setOnClickListener { v ->
                    onRechargeClick(this@RechargeInsuranceViewHolder, this@AlarmAdapter, v)
                }
            }
        }

        override fun bind(model: AlarmItem) {
            if (model is RechargeItem) {
                item = model
                itemView.context?.also { context ->
                    itemView.findViewById<AppCompatTextView>(R.id.titleText).setText(context.getString(R.string.einsurance_recharge_title))
                    itemView.findViewById<AppCompatTextView>(R.id.tvSubtitle).setText(context.getString(R.string.einsurance_recharge_subtitle))
                    itemView.findViewById<AppCompatTextView>(R.id.actionButton).setText(context.getString(R.string.einsurance_recharge_button))
                }
            }
        }

        private fun onRechargeClick(holder: RechargeInsuranceViewHolder, adapter: AlarmAdapter, v: View) {
            if (holder.item?.enabled == true) {
                adapter.listener?.onInsuranceRequest()
            } else {
                holder.itemView.context.showRefreshToast()
            }
        }
    }

    /**
     * Lock card: its button calls onUnlock or onLock on the listener depending on the bound lock
     * state, and updates the card at once.
     */
    inner class UnlockDoorsViewHolder(parent: ViewGroup)
        : ItemViewHolder<LockItem>(LayoutInflater.from(parent.context).inflate(R.layout.card_alarm_unlock_doors, parent, false)) {

        init {
            itemView.findViewById<ImageButton>(R.id.unlockButton).apply {
                this.setOnClickListener { v ->
                    onUnlockClick(this@UnlockDoorsViewHolder, this@AlarmAdapter, v)
                }
            }
        }

        override fun bind(model: AlarmItem) {
            if (model is LockItem) {
                item = model
                itemView.findViewById<AppCompatTextView>(R.id.titleText).setText(model.label)
                val subtitle = itemView.findViewById<AppCompatTextView>(R.id.tvSubtitle)
                updateSubtitle(subtitle, itemView.context, model.doorSensor, model.locked)
                // The button is selected while locked; onUnlockClick flips both the selection and
                // the item's locked flag.
                itemView.findViewById<ImageButton>(R.id.unlockButton).isSelected = model.locked
            }
        }

        /**
         * Example: a locked item with a door sensor calls onUnlock(lockId, unlatch), then sets
         * locked to false, deselects the button and shows the push-to-lock text. An unlocked item
         * calls onLock instead. The change stays on the item until a rebuild brings new values
         * from the controller.
         */
        private fun onUnlockClick(holder: UnlockDoorsViewHolder, adapter: AlarmAdapter, v: View) {
            holder.item?.let { item ->
                if (item.enabled) {
                    if (item.locked) {
                        adapter.listener?.onUnlock(item.lockId, item.unlatch)
                    } else {
                        adapter.listener?.onLock(item.lockId)
                    }
                    // The button selection and subtitle are updated here, before the controller
                    // reports the new state.
                    val newState = !item.locked
                    item.locked = newState
                    v.isSelected = newState
                    val subtitle = holder.itemView.findViewById<AppCompatTextView>(R.id.tvSubtitle)
                    holder.updateSubtitle(subtitle, holder.itemView.context, item.doorSensor, newState)
                } else {
                    holder.itemView.context.showRefreshToast()
                }
            }
        }

        /**
         * With a sensor the text prompts the next action, push to unlock or push to lock; without
         * one it states the current locked or unlocked state.
         */
        private fun updateSubtitle(subtitle: AppCompatTextView, context: Context, doorSensor: Boolean, locked: Boolean) {
            subtitle.setText(
                context.getString(
                when {
                    doorSensor && locked -> R.string.security_lock_push_to_unlock
                    doorSensor && !locked -> R.string.security_lock_push_to_lock
                    !doorSensor && locked -> R.string.security_lock_locked
                    else -> R.string.security_lock_unlocked
                }
            ))
        }
    }

    /**
     * Partner placeholder used when the list is empty. Its texts and click handler are set once at
     * creation, since the row has no item and bind does nothing.
     */
    inner class DefaultViewHolder(parent: ViewGroup)
        : ItemViewHolder<PurchaseItem>(LayoutInflater.from(parent.context).inflate(R.layout.card_alarm_default, parent, false)) {

        init {
            // Both texts insert the product name that BrandConfig returns for the stored
            // PartnerBrand preference.
            itemView.findViewById<AppCompatTextView>(R.id.partnerText).setText(String.format(parent.context.getString(R.string.alarm_default_text), BrandConfig.Settings.getProductName(PreferenceStore.getString(parent.context, "PartnerBrand"))))
            itemView.findViewById<AppCompatTextView?>(R.id.partnerButton)?.also { button ->
                button.setText(String.format(parent.context.getString(R.string.alarm_btn_default_text), BrandConfig.Settings.getProductName(PreferenceStore.getString(parent.context, "PartnerBrand"))))
                button.setOnClickListener { v ->
                    openPartnerLink(parent, v)
                }
            }
        }
        override fun bind(model: AlarmItem) {
        }

        /**
         * Builds the URL by formatting the brand's link template from
         * BrandConfig.Settings.getHomixUrl with the stored CustomerId, and opens it with an
         * ACTION_VIEW intent.
         */
        private fun openPartnerLink(parent: ViewGroup, v: View) {
            val brand = PreferenceStore.getString(parent.context, "PartnerBrand")
            val customerId = PreferenceStore.getString(parent.context, "CustomerId")
            val partnerLink = String.format(BrandConfig.Settings.getHomixUrl(brand), customerId)
            val partnerLinkUri = Uri.parse(partnerLink)
            val intent = Intent(Intent.ACTION_VIEW, partnerLinkUri)
            parent.context.startActivity(intent)
        }
    }

    /**
     * Every rebuild is posted rather than run directly, so buildItems, the diff and the dispatched
     * updates run on the main thread whichever thread sends the callback.
     */
    override fun onInit() {
        postRefresh()
    }

    /**
     * The copy must be taken before items is replaced, since DiffCallback needs the previous list;
     * the copy holds the same item objects.
     */
    private fun applyDiff() {
        val oldItems = ArrayList(items)
        items = buildItems()
        val diffCallback = DiffCallback(oldItems, items)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Each call posts its own rebuild, so several callbacks in a row lead to several full
     * rebuilds, each diffed against the list left by the one before.
     */
    private fun postRefresh() {
        Handler(Looper.getMainLooper()).post {
            applyDiff()
        }
    }

    /**
     * This and the other state callbacks that call onInit all lead to a full rebuild.
     */
    override fun onAlarmChanged() {
        onInit()
    }

    override fun onInsuranceChanged() {
        onInit()
    }

    override fun onConnectionChanged(connected: Boolean) {
        onInit()
    }

    override fun onBalanceChanged() {
        onInit()
    }

    override fun onLocksChanged() {
        onInit()
    }

    /**
     * The holders send lock, unlock, purchase and insurance requests to listener directly; the
     * adapter itself never calls these overrides.
     */
    override fun onUnlock(lockId: String, unlatch: Boolean) {
    }

    override fun onLock(lockId: String) {
    }

    override fun onPurchaseInsurance() {
    }

    override fun onInsuranceRequest() {
    }

    override fun onLoading() {
        onInit()
    }

    /**
     * Unlike onLoading, this does not rebuild the list.
     */
    override fun onLoadingChanged(loading: Boolean) {
    }

    override fun onWalletChanged() {
        onInit()
    }

    override fun onStatusChanged() {
        onInit()
    }
}
