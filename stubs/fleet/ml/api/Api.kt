/* Stand-in for the host's ML API (fleet.ml.api): a language field and the register of ML events in a usage-statistics group. */
package fleet.ml.api

import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.ml.api.logs.EventField
import com.jetbrains.ml.tools.logs.FusEventRegister
import fleet.api.workspace.document.LanguageId
import fleet.common.fus.EventLog

/** A field that holds a language, checked by the rule [ruleId]. */
class LanguageEventField(name: String, val ruleId: String, description: () -> String) : EventField<LanguageId>(name, description)

/** Logs ML events as events of [group]. */
class MLApiFusEventRegister(private val group: EventLogGroup) : FusEventRegister {
  override fun log(eventName: String, data: Map<String, Any?>) = EventLog.log(group, eventName, data)
}
