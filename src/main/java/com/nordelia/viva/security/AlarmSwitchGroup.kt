/*
 * Makes registered switch views act as a single-choice group: clicking an unselected one selects
 * it and clears every other.
 */
package com.nordelia.viva.security

import android.view.View

class AlarmSwitchGroup : View.OnClickListener {
    private val switches = arrayListOf<AlarmSwitchView>()

    fun addSwitch(switchView: AlarmSwitchView) {
        if (!switches.contains(switchView)) {
            switches.add(switchView)
            switchView.setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        // Null or already selected clicks change nothing.
        if (v?.isSelected == false)
            switches.forEach {
                it.isSelected = it == v
            }
    }
}
