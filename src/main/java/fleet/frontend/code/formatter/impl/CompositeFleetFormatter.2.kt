package fleet.frontend.code.formatter.impl

import com.jetbrains.rhizomedb.entity
import fleet.api.workspace.document.LanguageId
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.code.formatter.FormatterDescriptor
import fleet.protocol.code.formatter.FormatterLocation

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
