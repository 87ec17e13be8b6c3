/*
 * Registers snippet lists and external snippet providers as entities in a contribution scope, and
 * reads them back. Snippets are looked up by language id. A provider is chosen as the first one
 * that reports itself available for an editor and the line text before the caret. JSON snippet
 * files are parsed into one SnippetWithPrefix per prefix, and entries that fail are logged and
 * skipped.
 */
@file:JvmName("SnippetDescriptorKt")

package fleet.frontend.code.snippets

import com.jetbrains.rhizomedb.entities
import fleet.api.workspace.document.LanguageId
import fleet.common.document.EditorEntity
import fleet.kernel.plugins.ContributionScope
import fleet.util.decodeToStringUtf8
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.serialization.defaultJson
import kotlinx.serialization.builtins.ListSerializer

private val logger: KLogger by lazy { KLoggers.logger(SnippetDescriptor::class) }

fun ContributionScope.snippets(languageId: LanguageId, snippets: List<SnippetWithPrefix>) {
  new(SnippetsEntity) {
    it[SnippetsEntity.LanguageIdAttr] = languageId
    it[SnippetsEntity.SnippetsAttr] = snippets
  }
}

fun ContributionScope.externalSnippetsProvider(provider: ExternalSnippetsProvider) {
  new(ExternalSnippetsProviderEntity) {
    it[ExternalSnippetsProviderEntity.ProviderAttr] = provider
  }
}

fun snippetsByLanguage(languageId: LanguageId?): Collection<SnippetWithPrefix> {
  return if (languageId != null) {
    entities(SnippetsEntity.LanguageIdAttr, languageId).flatMap(SnippetsEntity::snippets)
  }
  else {
    // A null language never queries entities and yields an empty set.
    setOf()
  }
}

/**
 * The order of all() decides which provider wins when several are available.
 */
fun availableExternalSnippetsProvider(editorEntity: EditorEntity, lineTextUpToCaret: String): ExternalSnippetsProvider? =
  ExternalSnippetsProviderEntity.all().map(ExternalSnippetsProviderEntity::provider)
    .firstOrNull { it.isAvailable(editorEntity, lineTextUpToCaret) }

private fun asListOfStrings(value: Any?): List<String> {
  try {
    return when (value) {
      is List<*> -> {
        value as List<String>
      }
      is String -> {
        // A single string becomes a one-element list.
        listOf(value)
      }
      else -> {
        logger.warn { "Can't convert $value into a list of strings" }
        emptyList()
      }
    }
  }
  catch (e: Exception) {
    logger.warn(e) {
      "Can't convert $value into a list of strings"
    }
    return emptyList()
  }
}

fun readSnippetsFromJson(content: ByteArray): List<SnippetWithPrefix> {
  // A malformed JSON document throws here, before the per-entry handling below.
  val snippets = defaultJson.decodeFromString(ListSerializer(SerializedSnippetDescriptor.serializer()), content.decodeToStringUtf8())
  return snippets.flatMap { snippet ->
    val result = runCatching {
      // Indent is not read from JSON and keeps its default of true.
      val snippetDescriptor = SnippetDescriptor(snippet.body, snippet.key, snippet.description)
      // Each prefix gets its own entry sharing one descriptor, e.g. two prefixes give two entries.
      snippet.prefixes.map { prefix -> SnippetWithPrefix(snippetDescriptor, prefix) }
    }
    result.onFailure { t ->
      logger.warn(t) {
        "Can't parse snippet $snippet"
      }
    }
    // A failing entry contributes nothing, and the other entries are kept.
    result.getOrElse { emptyList() }
  }
}
