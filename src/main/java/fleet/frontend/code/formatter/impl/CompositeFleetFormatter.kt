/*
 * Implements the fleet formatter as a local range formatter whose real delegate is resolved only
 * when formatting is invoked. When no delegate is found, for example because the document has no
 * language id or no holder is registered for it, the result is a could-not-be-invoked value rather
 * than an exception.
 */
package fleet.frontend.code.formatter.impl

import andel.operation.CapturedTextRange

import fleet.common.code.formatter.RangeFormatter
import fleet.common.document.DocumentEntity
import fleet.common.document.getLanguageId
import fleet.protocol.code.formatter.FormatterDescriptor
import fleet.protocol.code.formatter.FormatterLocation
import fleet.protocol.code.formatter.FormattingResult

import com.jetbrains.rhizomedb.entity

/**
 * Local fleet formatter that delegates to the formatter API adapter when smart mode is required,
 * or otherwise to the formatter registered for the document's language.
 */
class CompositeFleetFormatter : RangeFormatter {
  val descriptor: FormatterDescriptor

  constructor(descriptor: FormatterDescriptor) : super() {
    this.descriptor = descriptor
    // The constructor rejects any descriptor that is not a local fleet formatter.
    require(descriptor.isFleetFormatter())
    require(descriptor.location == FormatterLocation.Local)
  }

  override suspend fun formatRanges(
    document: DocumentEntity,
    ranges: List<CapturedTextRange>
  ): FormattingResult {
    val formatter = when {
      descriptor.requiresSmartMode -> FleetFormatterApiFormatterAdapter

      else -> {
        val docLangId = document.getLanguageId()
        if (docLangId != null) {
          entity(BoringFormatterHolderEntity.supportedLangAttr, docLangId)?.formatter
        }
        else null
      }
    }

    return formatter?.formatRanges(document, ranges)
    ?: FormattingResult.CouldNotBeInvoked("CompositeFleetFormatter could not find the actual formatter to invoke")
  }

  /**
   * Always true, because whether a delegate exists is only known when formatRanges runs.
   */
  override suspend fun mayFormatDocument(document: DocumentEntity): Boolean = true
  override fun requiresSmartMode(document: DocumentEntity): Boolean = descriptor.requiresSmartMode
}
