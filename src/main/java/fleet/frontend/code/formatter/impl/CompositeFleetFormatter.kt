/*
 * Implements the fleet formatter as a local range formatter whose real delegate is resolved only
 * when formatting is invoked. When no delegate is found, for example because the document has no
 * language id or no holder is registered for it, the result is a could-not-be-invoked value rather
 * than an exception. Also here: the fleet formatter's descriptor for a language, if any, and the
 * languages that the formatter API formats.
 */
package fleet.frontend.code.formatter.impl

import andel.operation.CapturedTextRange

import fleet.api.workspace.document.LanguageId
import fleet.common.code.formatter.RangeFormatter
import fleet.common.document.DocumentEntity
import fleet.common.document.getLanguageId
import fleet.kernel.plugins.ContributionScope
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

fun applicableFleetFormatter(language: LanguageId?, enforceBackendFormatter: Boolean): FormatterDescriptor? {
  language ?: return null
  val boringFormatter = lazy {
    entity(BoringFormatterHolderEntity.supportedLangAttr, language)?.let {
      FormatterDescriptor(
        name = "fleetFormatter",
        location = FormatterLocation.Local,
        isBackendAvailable = true,
        canEnforceBackendFormatter = false
      )
    }
  }
  val backendFormatter = lazy {
    val isLanguageSupportedByBackendFormatter = FormatterApiSupportedLangsEntity.all().any { entity ->
      entity.supportedLangs.contains(language)
    }
    if (isLanguageSupportedByBackendFormatter) {
      FormatterDescriptor(
      name = "fleetFormatter",
      location = FormatterLocation.Local,
      isBackendAvailable = true,
      canEnforceBackendFormatter = true
    ) } else {
      null
    }
  }
  return when {
    enforceBackendFormatter -> backendFormatter.value
    else -> boringFormatter.value?: backendFormatter.value
  }
}

internal fun ContributionScope.addLangsForFormatterApi(langs: List<LanguageId>) {
  new(FormatterApiSupportedLangsEntity) {
    it[FormatterApiSupportedLangsEntity.supportedLangsAttr] = langs.toSet()
  }
}
