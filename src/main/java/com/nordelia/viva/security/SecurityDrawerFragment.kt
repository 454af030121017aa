/*
 * Drawer fragment that shows alarm content in a list and bridges between the shared AlarmState and
 * the drawer's listener. It registers itself and its AlarmAdapter with AlarmState when constructed
 * and unregisters both in onDestroy, so events keep arriving until the instance is destroyed. Arm,
 * partial arm and disarm first set AlarmState loading and then forward to listener, while refresh,
 * lock, silent mode and settings calls forward unchanged. Most AlarmEventListener callbacks are
 * empty; only onInit reports the current status back to listener.
 */
package com.nordelia.viva.security

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.enel.mobile.nexo.R
import com.nordelia.viva.AppSessionStateHolder
import com.nordelia.viva.MainActivity
import com.nordelia.viva.SecurityDrawerListener
import drawer.BaseDrawerFragment
import transitions.ViewTransition

/**
 * Drawer fragment which contains security content.
 *
 */
class SecurityDrawerFragment : BaseDrawerFragment(), AlarmEventListener {

    companion object

    /**
     * Both the fragment and the adapter are registered with AlarmState.instance when the fragment
     * is constructed, so alarm events reach them before any view exists, and removed in onDestroy.
     */
    private val adapter = AlarmAdapter(this).also {
        AlarmState.getOrCreate().apply {
            addListener(this@SecurityDrawerFragment)
            addListener(it)
        }
    }

    override fun onApplyConstraints(
        layout: ConstraintLayout,
        set: ConstraintSet
    ) {
        super.onApplyConstraints(layout, set)
        // Reattaches the same adapter whenever constraints are applied; requireView() means this
        // must only run while the view exists.
        requireView().findViewById<RecyclerView>(R.id.security_drawer_list).apply {
            adapter = this@SecurityDrawerFragment.adapter
        }
    }

    override fun ensureValidAlarm(args: Bundle, listener: SecurityDrawerListener): Boolean {
        // The && short-circuits, so the base check runs only for a valid status; an UNINIT status,
        // for example, skips it and shows the refresh toast.
        val alarmReady = AlarmState.getOrCreate().getAlarmStatus().isValid && super.ensureValidAlarm(args, listener)
        if (!alarmReady)
            MainActivity.getInstance().apply {
                showRefreshToast()
            }

        return alarmReady
    }

    override fun onDestroy() {
        super.onDestroy()
        AlarmState.getOrCreate().apply {
            removeListener(this@SecurityDrawerFragment)
            removeListener(adapter)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_security_drawer, container, false)
    }

    override fun setBreached(isBreached: Boolean) {
        // Does nothing before the view exists or after it is destroyed; the colour is skipped when
        // no context is attached.
        val alarmHead = view?.findViewById<AppCompatTextView>(R.id.security_headline) ?: return
        alarmHead.text = getString(if (isBreached) R.string.security_alarm_breached else R.string.security_title)
        context?.let { thisContext ->
            alarmHead.setTextColor(
                ContextCompat.getColor(
                    thisContext,
                    if (isBreached) R.color.alarmBreached else R.color.securityHeadlineText
                )
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.security_drawer_list).also {
            it.adapter = adapter
            // No item animator, so adapter updates redraw rows without change animations.
            it.itemAnimator = null
            it.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    super.getItemOffsets(outRect, view, parent, state)

                    // Offsets are in dp scaled to pixels and truncated: at density 1.5, the sides
                    // get 18 px and the bottom 12 px.
                    val density = this@SecurityDrawerFragment.resources.displayMetrics.density

                    outRect.left = (12 * density).toInt()
                    outRect.right = outRect.left
                    outRect.bottom = (8 * density).toInt()
                }
            })
        }
    }

    override fun onLockSelected(lockId: String) {
        listener?.onLockSelected(lockId)
    }

    override fun setLockState(lockId: String, isLocked: Boolean) {
        listener?.setLockState(lockId, isLocked)
    }

    override fun arm() {
        // Loading is set even when listener is null and the request is dropped.
        AlarmState.getOrCreate().setLoading(true)
        listener?.arm()
    }

    override fun partialArm() {
        AlarmState.getOrCreate().setLoading(true)
        listener?.partialArm()
    }

    /**
     * Unlike the arm and disarm actions, refresh does not set loading first.
     */
    override fun refresh() {
        listener?.refresh()
    }

    override fun disarm() {
        AlarmState.getOrCreate().setLoading(true)
        listener?.disarm()
    }

    override fun onSettingsRequested() {
        listener?.onSettingsRequested()
    }

    override fun onInit() {
        // Hands the current status, possibly UNINIT, to listener.
        listener?.onInitStatus(AlarmState.getOrCreate().getAlarmStatus())
    }

    /**
     * Stop, loading, refresh and update events need no handling here.
     */
    override fun onStopped() {
    }

    override fun onLoading() {
    }

    override fun onRefreshed() {
    }

    override fun onUpdated() {
    }

    override fun setSilentMode(isEnabled: Boolean) {
        listener?.setSilentMode(isEnabled)
    }

    /**
     * register for an enter transition on the fragment
     *
     */
    override fun addEnterTransitionListener(transition: ViewTransition) {
        transition.addListener(object : BaseDrawerFragment.TransitionCallback() {
            override fun onStart(transition: ViewTransition) {
                super.onStart(transition)
                // Sets isEnabled and redraws the drawer view as the enter transition begins, not
                // when it ends.
                AppSessionStateHolder.instance.apply {
                    isEnabled = true
                    this@SecurityDrawerFragment.drawerView?.update()
                }
            }

            override fun onEnd(transition: ViewTransition) {
                super.onEnd(transition)
            }
        })
    }
}
