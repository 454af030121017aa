package com.nordelia.viva

/** Whether the app's session (the main screen with the security drawer) is active. */
class AppSessionStateHolder {
    var isEnabled = false

    fun setActive(active: Boolean) {
        isEnabled = active
    }

    companion object {
        @JvmField
        val instance = AppSessionStateHolder()

        @JvmStatic
        fun getInstance() = instance
    }
}
