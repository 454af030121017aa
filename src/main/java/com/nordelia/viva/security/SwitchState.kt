package com.nordelia.viva.security

/** The alarm card's position: armed, disarmed, or partial (YES_NO). */
enum class SwitchState { YES, NO, YES_NO }
