package rules.trigger.ui

/** Ends the time-of-day tutorial by opening the rule screen. */
class TimeOfDayTutorialListener(private val openRuleFragment: () -> Any) : () -> Unit {
    override fun invoke() {
        openRuleFragment()
    }
}

/** Ends the device-event tutorial by opening the rule screen. */
class DeviceEventTutorialListener(private val openRuleFragment: () -> Any) : () -> Unit {
    override fun invoke() {
        openRuleFragment()
    }
}
