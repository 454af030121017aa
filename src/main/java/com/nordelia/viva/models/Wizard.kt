package com.nordelia.viva.models

/** A tutorial: its steps, what its last button does and what closing it does. */
class Wizard(
    val id: String,
    val steps: List<WizardSteps>,
    val checkPermissions: Boolean,
    val onActionClick: () -> Unit,
    val onCloseWizardClick: () -> Unit
)

/** One tutorial page; `action` is its button text. */
class WizardSteps(
    val id: String? = null,
    val key: String? = null,
    val image: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val description: String? = null,
    val hint: String? = null,
    val link: String? = null,
    val action: String? = null,
    val secondaryAction: String? = null,
    val permission: String? = null,
    val animation: String? = null,
    val video: String? = null,
    val footer: String? = null
)
