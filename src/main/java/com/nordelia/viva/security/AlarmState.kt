/*
 * Keeps one shared record of a security alarm's state (command status, arm state, active flag,
 * insurance connection, wallet, balance, user info and locks) and tells registered
 * AlarmEventListener objects about changes. subscribeAlarmCommands starts initialization: it reads
 * the alarm command, then uses a two-party CyclicBarrier to wait for both the arm state fetch and
 * the insurance load (loadNsrUser, handleNsrResponse, updateNsrUserFromNative, getWalletAndUpdate)
 * before committing the status. Until the status leaves UNINIT, most setters store their values
 * without notifying listeners. reset drops everything back to UNINIT and releases any
 * half-finished barrier.
 */
package com.nordelia.viva.security

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nordelia.viva.AlarmSettingsHolder
import com.nordelia.viva.MainActivity
import com.nordelia.viva.events.EventLogPOJO
import com.nordelia.viva.events.EventLogState
import com.nordelia.viva.models.Lock
import com.nordelia.viva.security.repository.Activation
import com.nordelia.viva.security.repository.NeosuranceRepository
import com.nordelia.viva.security.repository.NsrUserInfoBody
import com.nordelia.viva.security.repository.Wallet
import logging.Logger
import java.io.StringReader
import java.util.Date
import java.util.concurrent.CyclicBarrier
import utils.CoroutineRunner
import uc.JsonHelper
import util.PreferenceStore
import com.google.gson.stream.JsonReader

/**
 * A single instance is obtained through getOrCreate, since the constructor is private.
 */
class AlarmState private constructor() {
    /**
     * Stays UNINIT until the barrier action commits the parsed command; while it is UNINIT, the
     * setters for arm state, active flag, connection and balance skip their listener calls.
     */
    private var alarmStatus = AlarmCommand.UNINIT
    /**
     * Non-null only while initialization waits for its two parties; setLoading and
     * subscribeAlarmCommands both check it.
     */
    private var initBarrier: CyclicBarrier? = null
    private var armState = ArmingState.UNINIT
    private var alarmActive = false
    private var connectionState = InsuranceStatus.UNINIT
    /**
     * Set from a successful wallet response and cleared on failure or reset; it is read only
     * through getEncodedToken.
     */
    private var token: String? = null
    // Repository data
    private var wallet: Wallet? = null
    private var nsrUserInfo: NsrUserInfoBody? = null
    // Runtime state
    private var balance = 0
    private var insuranceEnabled = false
    /**
     * While true, setInsuranceEnabled stores changes without notifying listeners.
     */
    private var loading = false
    /**
     * setLocks replaces this with the caller's list, so the clear in reset empties that same list
     * object.
     */
    private var locks = ArrayList<Lock>()
    private val listeners = ArrayList<AlarmEventListener>()

    /**
     * Does nothing when the value is unchanged; listeners hear of changes only after the status is
     * committed.
     */
    fun setAlarmActive(active: Boolean) {
        if (alarmActive == active) return
        alarmActive = active
        if (alarmStatus === AlarmCommand.UNINIT) return
        for (listener in listeners) listener.onAlarmActiveChanged(active)
    }

    fun setArmState(newArmState: ArmingState) {
        if (armState === newArmState) return
        armState = newArmState
        if (alarmStatus === AlarmCommand.UNINIT) return
        // UNINIT and any other state are stored but notify nobody.
        for (listener in listeners) when (newArmState) {
            ArmingState.ARMED -> listener.onArmed()
            ArmingState.DISARMED -> listener.onDisarmed()
            ArmingState.PARTIALLY_ARMED -> listener.onPartiallyArmed()
            else -> {}
        }
    }

    fun setAlarmStatus(newStatus: AlarmCommand) {
        // A real command is refused while the arm state is UNINIT, so the status can only be
        // committed after the arm state has arrived; UNINIT is always accepted and notifies
        // nobody.
        if (newStatus !== AlarmCommand.UNINIT && armState === ArmingState.UNINIT) return
        alarmStatus = newStatus
        if (newStatus !== AlarmCommand.UNINIT) for (listener in listeners) listener.onInit()
    }

    fun setLocks(locks: ArrayList<Lock>) {
        this.locks = locks
        // Unlike the other setters, this one gates on isValid rather than on a comparison with
        // UNINIT.
        if (!alarmStatus.isValid) return

        for (listener in listeners) listener.onLocksUpdated()
    }

    fun getHomixUid(): String? {
        return nsrUserInfo?.homixUid
    }


    fun setConnectionState(state: InsuranceStatus) {
        if (connectionState === state) return
        connectionState = state
        if (alarmStatus === AlarmCommand.UNINIT) return
        for (listener in listeners) listener.onInsuranceUpdated()
    }

    fun setLoading(loading: Boolean) {
        if (this.loading == loading) return
        // While a barrier is pending, a request to stop loading is ignored, so during
        // initialization only the barrier action, which clears initBarrier first, ends loading;
        // starting to load is always allowed.
        if (loading || initBarrier == null) {
            this.loading = loading
            if (loading) for (listener in listeners) listener.onLoading() else for (listener in listeners) listener.onLoaded()
        }
    }

    fun setBalance(balance: Int) {
        if (this.balance == balance) return
        this.balance = balance
        if (alarmStatus === AlarmCommand.UNINIT) return
        for (listener in listeners) listener.onInsuranceUpdated()
    }

    fun setInsuranceEnabled(insuranceEnabled: Boolean) {
        if (this.insuranceEnabled == insuranceEnabled) return
        this.insuranceEnabled = insuranceEnabled
        if (alarmStatus === AlarmCommand.UNINIT || loading) return
        for (listener in listeners) listener.onInsuranceEnabledChanged(insuranceEnabled)
    }

    fun addListener(listener: AlarmEventListener) {
        // A listener already registered is not added twice.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: AlarmEventListener) {
        listeners.remove(listener)
    }

    /**
     * With no time, returns the first activation, or null when the list is empty or encoding its
     * uid throws. With a time, returns the first activation whose window strictly contains it: a
     * window of 1000 to 2000 matches 1500 but not 1000 or 2000. Returns null when there is no
     * wallet or activation list.
     */
    fun findActivationAt(time: Date?): Activation? {
        if (wallet != null && wallet!!.activations != null) {
            if (time == null) {
                try {
                    wallet!!.activations!![0].uid.encodeUrlParam()
                    return wallet!!.activations!![0]
                } catch (ignored: Exception) {
                    return null
                }
            } else {
                for (a in wallet!!.activations!!) {
                    val activationTime = Date(a.activationTime)
                    val deactivationTime = Date(a.deactivationTime)
                    if (time.after(activationTime) && time.before(deactivationTime)) return a
                }
            }
        }
        return null
    }

    /**
     * Runs in a coroutine. Without user info it throws straight into the catch branch, which marks
     * the connection PURCHASE with no token; on success it marks ACTIVE, stores the token and
     * applies the wallet.
     */
    private fun getWalletAndUpdate(context: Context) {
        CoroutineRunner.launch {
            try {
                if (nsrUserInfo == null) throw Exception()
                val response = NeosuranceRepository().wallet(context, nsrUserInfo!!.email, nsrUserInfo!!.homixUid)
                setConnectionState(InsuranceStatus.ACTIVE)
                token = response.token

                applyWallet(response.wallet)
            } catch (e: Exception) {
                e.printStackTrace()
                token = null
                setConnectionState(InsuranceStatus.PURCHASE)
            } finally {
                // Either way it arrives at the init barrier, from a new thread because await
                // blocks until the other party arrives; with no barrier, the thread does nothing.
                Thread { initBarrier?.await() }.start()
            }
        }
    }

    private fun applyWallet(selectedWallet: Wallet) {
        setBalance(selectedWallet.balance.toInt())
        wallet = selectedWallet
        // The insurance flag comes from the user info, not the wallet, and is false when there is
        // no user info.
        setInsuranceEnabled(nsrUserInfo?.insuranceEnabled == true)
        EventLogState.instance().onWalletUpdated(MainActivity.getInstance())
    }

    private suspend fun updateUserInfo(context: Context, onWalletUpdated: (() -> Unit)?) {
        Logger.getInstance().log("AlarmState:: get Nsr info from native server call")
        // On failure, the previous user info is kept rather than cleared.
        nsrUserInfo = try {
            NeosuranceRepository().getUserInfo(context)
        } catch (e: Exception) {
            e.printStackTrace()
            nsrUserInfo
        }
        // A callback, when given, replaces the default step of reapplying the stored wallet.
        if (onWalletUpdated != null) onWalletUpdated() else if (wallet != null) applyWallet(wallet!!)
    }

    fun reapplyWallet() {
        if (wallet != null) applyWallet(wallet!!)
    }

    /**
     * When immediateUpdate is true, the stored wallet is reapplied and loading ends with no wallet
     * request; when it is false, the wallet is fetched, and that fetch arrives at the init
     * barrier.
     */
    private fun updateNsrUserFromNative(context: Context, immediateUpdate: Boolean) {
        CoroutineRunner.launch {
            updateUserInfo(context) {
                if (!immediateUpdate) getWalletAndUpdate(context)
                else {
                    reapplyWallet()
                    setLoading(false)
                }
            }
        }
    }

    /**
     * Returns an empty list until the insurance connection has left UNINIT. The current activation
     * adds one start event with blank extra fields. Each listed activation adds a start event
     * carrying its uid and its claimed flag as "true" or "false", plus an end event, with ids
     * suffixed _on and _off.
     */
    fun buildEventLog(): ArrayList<EventLogPOJO> {
        if (connectionState === InsuranceStatus.UNINIT) return ArrayList()
        val events = ArrayList<EventLogPOJO>()
        if (wallet?.currentActivation != null) {
            val ca = wallet!!.currentActivation
            events.add(EventLogPOJO(ca!!.uid + "_on", ca.activationTime, "NS", "log.event.ns_activate", "", "", ""))
        }
        if (wallet?.activations != null) for (a in wallet!!.activations!!) {
            // Activations whose start equals their end add no events.
            if (a.activationTime == a.deactivationTime) continue
            val p = a.parameters
            events.add(
                EventLogPOJO(
                    a.uid + "_on", a.activationTime, "NS", "log.event.ns_activate", "",
                    a.uid, if (p?.claimed == true) "true" else "false"
                )
            )
            events.add(EventLogPOJO(a.uid + "_off", a.deactivationTime, "NS", "log.event.ns_deactivate", "", "", ""))
        }
        return events
    }

    fun clearListeners() {
        listeners.clear()
    }

    fun clearAlarmStatus() {
        setAlarmStatus(AlarmCommand.UNINIT)
    }

    fun getAlarmStatus(): AlarmCommand { return alarmStatus }
    fun getArmState(): ArmingState { return armState }
    /**
     * A missing token is encoded as an empty string.
     */
    fun getEncodedToken(): String { return (token ?: "").encodeUrlParam() }
    /**
     * Integer division truncates, so a balance of 150 gives 2.
     */
    fun getBalanceMinutes(): Int { return balance / 60 }
    fun getBalance(): Int { return balance }
    fun isInsuranceEnabled(): Boolean { return insuranceEnabled }
    fun isLoading(): Boolean { return loading }
    fun hasWallet(): Boolean { return wallet != null }
    fun getLocks(): ArrayList<Lock> { return locks }
    fun getConnectionState(): InsuranceStatus { return connectionState }
    fun getNsrUserInfo(): NsrUserInfoBody? { return nsrUserInfo }

    fun subscribeAlarmCommands(context: Context) {
        // Without a MainActivity, nothing is subscribed.
        val activity = MainActivity.getInstance() ?: return

        activity.fetchAlarmStatus { alarmStatus ->
            val state = instance!!
            // An existing barrier means an initialization is already in progress, so repeated
            // callbacks are dropped.
            if (state.initBarrier != null) return@fetchAlarmStatus

            val command = JsonHelper.parseString(alarmStatus)
            // Any unrecognized command string maps to UNINIT.
            val initStatus = when (command) {
                AlarmCommand.ALARM.command -> AlarmCommand.ALARM
                AlarmCommand.ALARM_WITH_PARTIAL.command -> AlarmCommand.ALARM_WITH_PARTIAL
                AlarmCommand.NO_ALARM.command -> AlarmCommand.NO_ALARM
                else -> AlarmCommand.UNINIT
            }

            // For an unknown command, the status is set to UNINIT and no barrier, arm fetch or
            // insurance load is started.
            if (initStatus === AlarmCommand.UNINIT) {
                state.setAlarmStatus(initStatus)
                return@fetchAlarmStatus
            }

            // Presence is recorded for every recognized command except NO_ALARM, both in
            // preferences and in AlarmSettingsHolder.
            PreferenceStore.putBoolean(
                MainActivity.getInstance(),
                "security_alarm_present",
                initStatus !== AlarmCommand.NO_ALARM
            )
            AlarmSettingsHolder.getInstance().setAlarmPresent(initStatus !== AlarmCommand.NO_ALARM, context)

            // The status is committed once both the arm state and the insurance data have arrived
            state.initBarrier = CyclicBarrier(2) {
                // The action runs on whichever thread arrives second. Locking on the instance and
                // rechecking the field stops a barrier cleared by reset, which holds the same
                // lock, from committing. initBarrier must be nulled before setLoading(false),
                // which is ignored while a barrier exists.
                synchronized(state) {
                    if (state.initBarrier != null) {
                        state.initBarrier = null
                        state.setLoading(false)
                        state.setAlarmStatus(initStatus)
                    }
                }
            }
            // The raw reply still carries its JSON quotes, so it is compared against quoted
            // literals; anything other than arm or disarm counts as partially armed.
            SecurityCommunicator.fetchArmState { armState ->
                setArmState(
                    if (TextUtils.equals(armState, "\"arm\""))
                        ArmingState.ARMED
                    else if (TextUtils.equals(armState, "\"disarm\""))
                        ArmingState.DISARMED
                    else ArmingState.PARTIALLY_ARMED
                )
                // The arm state is stored before this party arrives, so setAlarmStatus accepts the
                // command in the barrier action.
                Thread { initBarrier?.await() }.start()
            }

            subscribeLocks()
            // A non-ping insurance load, whose every outcome ends by arriving at the barrier as
            // the other party.
            loadNsrUser(context, false)
        }
    }

    companion object {
        private var instance: AlarmState? = null
        fun getOrCreate(): AlarmState {
            // The instance is created on the first call and reused afterwards.
            if (instance == null) instance = AlarmState()
            return instance!!
        }

        fun reset() {
            if (instance == null) return
            synchronized(instance!!) {
                // The status goes to UNINIT first, so the setters that follow store their cleared
                // values silently; setLoading at the end still notifies if loading was on, because
                // the barrier is gone by then.
                instance?.setAlarmStatus(AlarmCommand.UNINIT)
                // A party already waiting is let go; the barrier action then finds no barrier.
                instance?.initBarrier?.let { barrier -> if (barrier.numberWaiting > 0) Thread { barrier.await() }.start() }
                instance?.initBarrier = null
                instance?.setArmState(ArmingState.UNINIT)
                instance?.setAlarmActive(false)
                instance?.setConnectionState(InsuranceStatus.UNINIT)
                instance?.wallet = null
                instance?.nsrUserInfo = null
                instance?.token = null
                instance?.setBalance(0)
                instance?.setInsuranceEnabled(false)
                instance?.locks?.clear()
                instance?.setLoading(false)
            }
        }

        /**
         * Handles the stored insurance reply from MainActivity. For a null, empty or "null" reply,
         * a non-ping load marks insurance UNINIT and still arrives at the barrier so
         * initialization can finish, while a ping simply returns.
         */
        private fun handleNsrResponse(
            fromPing: Boolean,
            instance: AlarmState,
            context: Context,
            nsrLoadResult: String?,
        ) {
            if (nsrLoadResult == null || TextUtils.isEmpty(nsrLoadResult) || nsrLoadResult == "null") {
                if (!fromPing) {
                    instance.setConnectionState(InsuranceStatus.UNINIT)
                    Thread { instance.initBarrier?.await() }.start()
                }
                return
            }

            // The reply is read leniently as one JSON string whose content is itself the user info
            // JSON.
            val reader = JsonReader(StringReader(nsrLoadResult))
            reader.setLenient(true)
            try {
                val insuranceBodyJSON = reader.nextString()

                // Ping loads and empty bodies go to the server path, with fromPing passed as
                // immediateUpdate.
                if (fromPing || insuranceBodyJSON == null || TextUtils.isEmpty(insuranceBodyJSON)) {
                    instance.updateNsrUserFromNative(context, fromPing)
                } else {
                    instance.nsrUserInfo = Gson().fromJson(insuranceBodyJSON, NsrUserInfoBody::class.java)
                    Logger.getInstance().log("AlarmState:: get Nsr info from web")
                    if (!fromPing) instance.getWalletAndUpdate(context)
                    else {
                        instance.reapplyWallet()
                        instance.setLoading(false)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()

                // Any read or parse failure also falls back to the server path.
                instance.updateNsrUserFromNative(context, fromPing)
            }
        }
    }


    fun loadNsrUser(context: Context, fromPing: Boolean) {
        // Ask MainActivity for the stored insurance data; without it, query the server directly
        val activity = MainActivity.getInstance()
        if (activity != null) {
            activity.fetchNsrUserInfo { nsrLoadResult ->
                handleNsrResponse(fromPing, this, context, nsrLoadResult)
            }
        } else {
            updateNsrUserFromNative(context, fromPing)
        }
    }

    fun subscribeLocks() {
        // Without a MainActivity, the locks are not fetched.
        MainActivity.getInstance()?.fetchLocks { locksJSON: String ->
            try {
                val type = object : TypeToken<ArrayList<Lock?>?>() {}
                val locksList: ArrayList<Lock?>? = JsonHelper.fromJson(locksJSON, type)
                // Null entries are dropped, and a null list becomes an empty one.
                setLocks(if (locksList != null) ArrayList(locksList.filterNotNull()) else ArrayList())
                // The flag counts entries before nulls are removed; after a failure it is left as
                // it was.
                PreferenceStore.putBoolean(MainActivity.getInstance(), "security_locks_present", locksList != null && !locksList.isEmpty())
            } catch (e: Exception) {
                e.printStackTrace()
                setLocks(ArrayList())
            }
        }
    }
}
