/*
 * Base for the main screen's drawers. Arm, disarm and partial-arm events pass an alarm check and
 * then reach subclass hooks. Lock events go to setLockState, and insurance actions open the
 * insurance web screen. The host activity becomes the listener on attach when it implements
 * SecurityDrawerListener. Subclasses supply the drawer behaviour through the abstract methods and
 * may override onApplyConstraints and ensureValidAlarm.
 */
package drawer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import com.nordelia.viva.SecurityDrawerListener
import com.nordelia.viva.security.AlarmEventListener
import com.nordelia.viva.security.AlarmState
import com.nordelia.viva.security.NsWebViewActivity
import transitions.ViewTransition

/**
 * A drawer of the main screen. The cards' user actions and AlarmState's arm events arrive here as
 * AlarmEventListener calls and go on to the host's SecurityDrawerListener.
 */
abstract class BaseDrawerFragment : Fragment(), AlarmEventListener {
    var listener: SecurityDrawerListener? = null

    /** The drawer's root layout once created; update() re-applies its constraints. */
    val drawerView get() = (view as? ConstraintLayout)?.let { DrawerView(it) }

    inner class DrawerView(private val layout: ConstraintLayout) {
        /**
         * Clones the layout's current constraints into a fresh set, so onApplyConstraints starts
         * from what is on screen; the default just re-applies them unchanged.
         */
        fun update() = onApplyConstraints(layout, ConstraintSet().apply { clone(layout) })
    }

    abstract class TransitionCallback {
        open fun onStart(transition: ViewTransition) {}
        open fun onEnd(transition: ViewTransition) {}
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not a SecurityDrawerListener leaves listener null, and validAlarm then
        // lets every arm action through.
        listener = context as? SecurityDrawerListener
    }

    open fun onApplyConstraints(layout: ConstraintLayout, set: ConstraintSet) = set.applyTo(layout)

    /**
     * The default accepts every alarm action; a subclass returns false to block arm, disarm or
     * partial arm.
     */
    open fun ensureValidAlarm(args: Bundle, listener: SecurityDrawerListener) = true

    // Without a host listener there is nothing to check against; the action still runs.
    private fun validAlarm() = listener?.let { ensureValidAlarm(arguments ?: Bundle(), it) } != false

    /**
     * These three overrides replace the interface defaults, so onAlarmChanged is not called from
     * them.
     */
    override fun onArmed() {
        if (validAlarm()) arm()
    }

    override fun onDisarmed() {
        if (validAlarm()) disarm()
    }

    override fun onPartiallyArmed() {
        if (validAlarm()) partialArm()
    }

    override fun onLock(lockId: String) = setLockState(lockId, true)

    /**
     * The unlatch flag is dropped: unlatching and plain unlocking both end as setLockState(lockId,
     * false).
     */
    override fun onUnlock(lockId: String, unlatch: Boolean) = setLockState(lockId, false)

    /**
     * Every field is read with a safe call, so a missing user still opens the onboarding screen,
     * with null extras.
     */
    override fun onPurchaseInsurance() {
        val user = AlarmState.getOrCreate().getNsrUserInfo()
        startActivity(
            Intent(context, NsWebViewActivity::class.java).putExtra("type", "onBoarding")
                .putExtra("email", user?.email).putExtra("lastname", user?.lastname)
                .putExtra("firstname", user?.firstname).putExtra("homixUid", user?.homixUid)
                .putExtra("address", user?.address).putExtra("city", user?.city).putExtra("zipCode", user?.zipCode)
        )
    }

    /**
     * Opens the same web screen in recharge mode, with no user data attached.
     */
    override fun onInsuranceRequest() = startActivity(Intent(context, NsWebViewActivity::class.java).putExtra("type", "recharge"))

    abstract fun setBreached(isBreached: Boolean)
    abstract fun onLockSelected(lockId: String)
    abstract fun setLockState(lockId: String, isLocked: Boolean)
    abstract fun arm()
    abstract fun partialArm()
    abstract fun refresh()
    abstract fun disarm()
    abstract fun onSettingsRequested()
    abstract fun onStopped()
    abstract fun onRefreshed()
    abstract fun onUpdated()
    abstract fun setSilentMode(isEnabled: Boolean)
    abstract fun addEnterTransitionListener(transition: ViewTransition)
}
