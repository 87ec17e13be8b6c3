/*
 * Chooses which formatter applies to a document and turns the chosen descriptor into a runnable
 * formatter. Local and workspace descriptors are merged into one list, with the local ones first.
 * Selection prefers the formatter id named in the context, then a sole non-fleet formatter, then a
 * fleet formatter. The chosen descriptor is later resolved by its location: local fleet
 * descriptors become a composite formatter, other local ones come from their holder entity, and
 * host descriptors are wrapped in proxies.
 */
package fleet.frontend.code.formatter.impl

import com.jetbrains.rhizomedb.entity

import fleet.common.code.formatter.ApplicableFormatters
import fleet.common.code.formatter.Formatter
import fleet.common.document.DocumentEntity
import fleet.common.smartMode.smartModeState
import fleet.common.smartMode.SmartModeState
import fleet.frontend.code.formatter.api.FrontendExtraFormatterHolderEntity
import fleet.protocol.code.formatter.FormatterDescriptor
import fleet.protocol.code.formatter.FormatterLocation

/**
 * Returns the chosen descriptor, the full merged list and the preferred name taken from the
 * context. The descriptor is null when nothing applies.
 */
suspend fun suitableFormatterDescriptorForDocument(context: FormatterChoosingContext): ApplicableFormatters {
  val allLocalFormatters = context.localFormatters()
  val allWorkspaceFormatter = context.wsFormatters()
  val allFormatters = allLocalFormatters + allWorkspaceFormatter

  val (foundFormatter, formatterName) = selectFormatterForDocument(context, allFormatters)

  return ApplicableFormatters(
    foundFormatter,
    allFormatters,
    formatterName
  )
}

fun pickFormatterByDescriptor(
  descriptor: FormatterDescriptor,
  document: DocumentEntity,
): Formatter? {
  // A smart-mode descriptor yields no formatter unless smart mode is running now, so callers must
  // handle null.
  if (descriptor.requiresSmartMode && smartModeState() != SmartModeState.RUNNING) {
    return null
  }

  return when (descriptor.location) {
    FormatterLocation.Local -> {
      if (descriptor.isFleetFormatter()) {
        // The composite formatter picks the actual fleet formatter when it is invoked.
        CompositeFleetFormatter(descriptor)
      }
      else {
        // Yields null when no holder entity has this descriptor's id.
        entity(FrontendExtraFormatterHolderEntity.idAttr, descriptor.id)?.formatter
      }
    }

    FormatterLocation.Host -> {
      wrapWorkspaceFormatterIntoProxy(descriptor, document)
    }
  }
}

private fun wrapWorkspaceFormatterIntoProxy(
  descriptor: FormatterDescriptor,
  document: DocumentEntity,
): Formatter {
  require(descriptor.location == FormatterLocation.Host)
  // Descriptors that can format ranges get the range proxy, and all others get the whole-document
  // proxy.
  return if (descriptor.canFormatRanges) WsRangeFormatterProxy(descriptor, document)
  else WsFormatterProxy(descriptor, document)
}

// The formatter is null if nothing is applicable
private fun selectFormatterForDocument(
  context: FormatterChoosingContext,
  allFormatters: List<FormatterDescriptor>,
): Pair<FormatterDescriptor?, String?> {
  return when {
    allFormatters.isEmpty() -> null to context.formatterName
    else -> {
      val preferredFormatterValue = context.formatterName
      val shouldInvokeOnlySmartMode = context.fleetFormatterOnlySmartMode
      if (preferredFormatterValue != null) {
        // When only smart-mode fleet formatters are allowed, non-smart fleet descriptors are
        // dropped before the id match. Non-fleet descriptors always stay.
        val applicableFormatters = allFormatters.filter {
          when {
            !it.isFleetFormatter() -> true
            shouldInvokeOnlySmartMode -> it.requiresSmartMode
            else -> true
          }
        }
        // If the preferred id matches nothing that is left, the descriptor is null but the
        // preferred name is still returned.
        applicableFormatters.firstOrNull { it.id == preferredFormatterValue } to preferredFormatterValue
      }
      else {
        val allNonFleetFormatters = allFormatters.filter { it.id != "fleetFormatter" }
        // For example, one plugin formatter plus two fleet descriptors picks the plugin formatter.
        // Zero or two plugin formatters fall through to the fleet choice.
        if (allNonFleetFormatters.size == 1) {
          allNonFleetFormatters.single() to null
        } else {
          selectFleetFormatter(context, allFormatters) to null
        }
      }
    }
  }
}

fun FormatterDescriptor.isFleetFormatter(): Boolean = this.id == "fleetFormatter"

fun selectFleetFormatter(context: FormatterChoosingContext,
                         allFormatters: List<FormatterDescriptor>,
): FormatterDescriptor? {
  val allFleetFormatters = allFormatters.filter { it.isFleetFormatter() }
  if (context.fleetFormatterOnlySmartMode) {
    // singleOrNull gives null when no fleet descriptor requires smart mode, and also when more
    // than one does.
    return allFleetFormatters.singleOrNull { it.requiresSmartMode }
  }
  else {
    val sortedFleetFormatters = allFleetFormatters.sortedBy { it.location }
    // A fleet descriptor that does not need smart mode is preferred. If all of them need it, the
    // first one in location order is taken.
    return sortedFleetFormatters.firstOrNull {
      !(it.requiresSmartMode)
    } ?: sortedFleetFormatters.firstOrNull()
  }
}
