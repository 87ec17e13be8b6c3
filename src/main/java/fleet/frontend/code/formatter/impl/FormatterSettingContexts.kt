package fleet.frontend.code.formatter.impl

import fleet.api.workspace.document.LanguageId
import fleet.common.language.lookupUniqueMediaTypes

/** A settings context that names languages: `[kotlin]` or `[kotlin,java]`. */
internal fun isLanguageContext(contextName: String): Boolean = contextName.startsWith("[") && contextName.endsWith("]")

internal fun contextLanguages(contextName: String): List<String> =
  contextName.removeSurrounding("[", "]").split(',').map { it.trim() }

internal fun languageOrNull(name: String): LanguageId? = name.takeIf { it.isNotEmpty() }?.let(::LanguageId)

/** A language that the host knows a media type for. */
internal fun isApplicableLanguage(language: LanguageId): Boolean =
  lookupUniqueMediaTypes().any { it.mediaType == "text/${language.id}" }

internal fun <T, R> Sequence<T>.flatMapIterable(transform: (T) -> Iterable<R>): Sequence<R> = flatMap { transform(it).asSequence() }
