/*
 * Declares the usage-statistics schema for code completion as one counter event group that holds
 * two events. completion_shown takes its field list from FieldsDescriptor, which wraps the field
 * objects declared in this object plus a file-type field borrowed from the actions report schema.
 * completion_selected carries only the chosen item's index. Each field object is declared once and
 * shared by the descriptor and the events, so changing a field's string key changes what both
 * report.
 */
package fleet.frontend.code.completion

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.fus.reporting.schema.LongEventField
import com.jetbrains.fus.reporting.schema.VarargEventId

import fleet.dock.connectors.fus.registerEvent
import fleet.frontend.actions.ActionsReports

object CompletionReports {
  /**
   * Both events below are registered on this group, so they share its id, version and counter
   * type.
   */
  internal val EventGroup = EventLogGroup("fleet.completion", 24, EventLogGroup.Type.COUNTER, "Completion statistics")

  val CompletionSessionUID: LongEventField = EventFields.Long("completion_session_uid", "Anonymized id of entire completion session")
  val TimeToFirstItemField = EventFields.Int("time_to_first_item_ms", "Time to first item, ms")
  val DurationField = EventFields.Int("duration_ms", "Duration (till last item is loaded), ms")
  val ItemsCountField = EventFields.Int("items_count", "Items count (reported when last item is loaded)")
  val SmartModePresent = EventFields.Boolean("smart_mode_present", "Smart mode present")
  val IntelligentCompletion = EventFields.Boolean("intelligent_completion",
                                                  "Was the SmartCompletion or a regular Completion action invoked")
  val DocumentationShown = EventFields.Boolean("documentation", "Was the documentation shown")

  /**
   * The lambda hands FieldsDescriptor over as the event's field list, so this event takes the
   * fields delegated in that object.
   */
  val CompletionShownEvent: VarargEventId<FieldsDescriptor> = EventGroup.registerEvent("completion_shown") { FieldsDescriptor }

  val SelectedItemIndexField = EventFields.Int("selected_item_index", "Selected item # in the list received from backend")
  /**
   * Registered with a single field passed directly, with no descriptor object.
   */
  val CompletionVariantSelectedEvent = EventGroup.registerEvent("completion_selected", SelectedItemIndexField)

  /**
   * Each delegated property adds one field object to the list; mediatype reuses the file-type
   * field from the actions schema.
   */
  object FieldsDescriptor : FieldListDescription() {
    val completionSessionUID by field(CompletionReports.CompletionSessionUID)
    // The property name differs from the reported key, which stays time_to_first_item_ms.
    val timeToStart by field(TimeToFirstItemField)
    val duration by field(DurationField)
    val itemsCount by field(ItemsCountField)
    val smartModePresent by field(CompletionReports.SmartModePresent)
    val intelligentCompletion by field(CompletionReports.IntelligentCompletion)
    val mediatype by field(ActionsReports.FieldsDescriptor.fileTypeField)
    val documentation by field(DocumentationShown)
  }
}
