/*
 * A report type whose name reportEvent writes to the log.
 */
package com.nordelia.viva

interface AlarmStatusAdapter {
    fun getType(): String
}
