package com.nordelia.viva.models

/** A door lock as the web code lists it. */
class Lock(
    val lockId: String,
    val label: String,
    val doorHasSensor: Boolean,
    val isDoorOpener: Boolean,
    val locked: Boolean,
    val unlatch: Boolean,
    val isOpened: Boolean?
)
