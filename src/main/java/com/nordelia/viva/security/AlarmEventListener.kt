package com.nordelia.viva.security

/**
 * Alarm, lock and insurance events from AlarmState and the cards' user actions. Where one event has
 * two names (AlarmState's and the adapter's), the default of the first calls the second.
 */
interface AlarmEventListener {
    fun onInit() {}
    fun onArmed() = onAlarmChanged()
    fun onDisarmed() = onAlarmChanged()
    fun onPartiallyArmed() = onAlarmChanged()
    fun onAlarmChanged() {}
    fun onLocksUpdated() = onLocksChanged()
    fun onLocksChanged() {}
    fun onInsuranceUpdated() = onInsuranceChanged()
    fun onInsuranceChanged() {}
    fun onLoading() {}
    fun onLoaded() = onLoadingChanged(false)
    fun onLoadingChanged(loading: Boolean) {}
    fun onInsuranceEnabledChanged(enabled: Boolean) = onStatusChanged()
    fun onAlarmActiveChanged(active: Boolean) = onStatusChanged()
    fun onStatusChanged() {}
    fun onConnectionChanged(connected: Boolean) {}
    fun onBalanceChanged() {}
    fun onWalletChanged() {}
    fun onUnlock(lockId: String, unlatch: Boolean) {}
    fun onLock(lockId: String) {}
    fun onPurchaseInsurance() {}
    fun onInsuranceRequest() {}
}
