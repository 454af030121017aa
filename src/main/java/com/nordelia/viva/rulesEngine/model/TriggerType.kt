package com.nordelia.viva.rulesEngine.model

/** What starts a rule. */
enum class TriggerType { timeOfDay, deviceEvents, homeStateChange }
