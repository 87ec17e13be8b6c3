/*
 * Contribution points through which plugins add formatters to the frontend. Third-party formatters
 * become FrontendExtraFormatterHolderEntity entries keyed by id. Languages for the formatter API
 * are handed to addLangsForFormatterApi. A line breaker and an indenter are wrapped into one
 * BoringFormatterAdapter, which gets one BoringFormatterHolderEntity per language.
 */
package fleet.frontend.code.formatter.api

import com.jetbrains.rhizomedb.entity
import fleet.api.workspace.document.LanguageId
import fleet.common.code.formatter.Formatter
import fleet.common.code.formatter.RangeFormatter
import fleet.frontend.code.formatter.impl.BoringFormatterAdapter
import fleet.frontend.code.formatter.impl.BoringFormatterHolderEntity
import fleet.frontend.code.formatter.impl.addLangsForFormatterApi
import fleet.frontend.lang.LineBreakerAndSpacer
import fleet.frontend.lang.RangeIndenter
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope

const val FLEET_FORMATTER_NAME = "fleetFormatter"


/**
 * Contribute formatter for [Frontend]
 */
@ContributionPoint
fun ContributionScope.registerThirdPartyFormatter(id: String, formatter: Formatter) {
  // The built-in formatter name is reserved, so registering under it throws
  // IllegalArgumentException.
  require(id != FLEET_FORMATTER_NAME)
  new(FrontendExtraFormatterHolderEntity) {
    it[FrontendExtraFormatterHolderEntity.idAttr] = id
    it[FrontendExtraFormatterHolderEntity.formatterAttr] = formatter
  }
}

@ContributionPoint
fun ContributionScope.registerFormattingThroughFormatterApi(vararg languages: LanguageId) {
  addLangsForFormatterApi(languages.toList())
}

@ContributionPoint
fun ContributionScope.registerBoringFormatter(lineBreakerAndSpacer: LineBreakerAndSpacer,
                                              indenter: RangeIndenter,
                                              vararg languages: LanguageId) {
  val languagesList = languages.toList()
  // One adapter instance is shared by every listed language.
  addBoringFormatter(boringFormatterAdapter(lineBreakerAndSpacer, indenter, languagesList), languagesList)
}

fun ContributionScope.addBoringFormatter(
  formatter: RangeFormatter,
  langs: List<LanguageId>,
) {
  for (lang in langs) {
    // Each language may hold only one boring formatter; finding an existing holder for the
    // language throws IllegalArgumentException.
    val existing = entity(BoringFormatterHolderEntity.supportedLangAttr, lang)
    require(existing == null) { "Already registered BoringFormatter for langauge $lang" }
    new(BoringFormatterHolderEntity) {
      it[BoringFormatterHolderEntity.formatterAttr] = formatter
      it[BoringFormatterHolderEntity.supportedLangAttr] = lang
    }
  }
}

/**
 * Wraps the spacer and the indenter in a single RangeFormatter for the given languages.
 */
private fun boringFormatterAdapter(lineBreakerAndSpacer: LineBreakerAndSpacer,
                                   indenter: RangeIndenter,
                                   supportedLangs: List<LanguageId>): RangeFormatter {
  return BoringFormatterAdapter(lineBreakerAndSpacer, indenter, supportedLangs)
}
