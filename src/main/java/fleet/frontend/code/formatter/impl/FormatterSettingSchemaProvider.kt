/*
 * Works out which formatter names to offer for the formatter setting. A null context list gives
 * every known formatter, an empty list gives null, and a non-empty list gives formatters for the
 * languages those contexts name. The names come from three places: the built-in `fleetFormatter`,
 * local extra formatter entities, and the host's formatter service. They are merged into a set, so
 * a name reported by more than one source appears once.
 */
package fleet.frontend.code.formatter.impl

import fleet.common.topology.all
import fleet.frontend.code.formatter.api.FrontendExtraFormatterHolderEntity
import fleet.kernel.withEntities
import fleet.protocol.code.formatter.WsFormatterApi
import fleet.rpc.client.durable
import fleet.util.singleOrNullOrThrow

object FormatterSettingSchemaProvider {
  /**
   * Uses context (e.g. general code formatting or range formatting) and language to figure out which formatters can be used
   */
  suspend fun values(contexts: List<String>?): Set<String>? =
    if (contexts != null) {
      // An empty list (as opposed to null) means no schema values at all. Returning null here
      // keeps it from falling through to `formattersForContexts`, whose `require` would throw on
      // it.
      if (contexts.isEmpty()) {
        null
      }
      else {
        formattersForContexts(contexts)
      }
    }
    else {
      allAvailableFormatters()
    }

  private suspend fun allAvailableFormatters(): Set<String> {
    val localFormatterNames = FrontendExtraFormatterHolderEntity.all().map { it.id }
    val hostFormatterNames = hostFormatters()
    // `fleetFormatter` is always offered in the unfiltered list, whatever the languages are.
    return (listOf("fleetFormatter") + localFormatterNames + hostFormatterNames).toSet()
  }

  /**
   * Asks the single host formatter service for its names inside its provider's entity scope. A
   * missing service, or a null answer, becomes an empty list.
   */
  private suspend fun hostFormatters(): List<String> =
    WsFormatterApi.all().singleOrNullOrThrow()?.let { service ->
      withEntities(service.provider) {
        durable {
          service.api.allAvailableFormatterNames()
        }
      }
    } ?: emptyList()

  private suspend fun formattersForContexts(contextNames: List<String>): Set<String> {
    val requiredLanguages =
      contextNames.asSequence()
        .filter(::isLanguageContext)
        .flatMapIterable(::contextLanguages)
        .mapNotNull(::languageOrNull)
        .filter(::isApplicableLanguage)
        .distinct()
        .toList()

    // Throws IllegalArgumentException when no context yields an applicable language, for example
    // when every name fails `isLanguageContext`.
    require(requiredLanguages.isNotEmpty())

    // `fleetFormatter` is listed if at least one required language has one, checked with
    // `enforceBackendFormatter = false`.
    val fleetFormatterApplicable = requiredLanguages.any { applicableFleetFormatter(language = it, enforceBackendFormatter = false) != null }

    val fleetFormatterNameAsList =
      if (fleetFormatterApplicable) {
        listOf("fleetFormatter")
      }
      else {
        emptyList()
      }

    val hostFormatterNames = hostFormatters()
    val localFormatterNames = FrontendExtraFormatterHolderEntity.all().map { it.id }
    return (fleetFormatterNameAsList + localFormatterNames + hostFormatterNames).toSet()
  }
}
