package com.nordelia.viva.rulesEngine.model

/** An installed rule (or a controllable device) as the rules server sends it. */
data class RulesEngineDataModel(val id: String, val name: String, var active: Boolean, val warningMessage: String?)
