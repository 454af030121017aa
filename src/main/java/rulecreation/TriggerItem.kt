/*
 * Pairs a trigger type with a title and a description.
 */
package rulecreation

import com.nordelia.viva.rulesEngine.model.TriggerType

class TriggerItem(val triggerType: TriggerType, val title: String, val description: String)
