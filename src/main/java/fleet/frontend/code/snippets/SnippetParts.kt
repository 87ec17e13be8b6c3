/*
 * The small parts of a live snippet: the markup that bounds it, the inlay of an empty placeholder,
 * the events that its session reacts to, how it ended, and the indent computed for one of its lines.
 */
package fleet.frontend.code.snippets

import andel.lines.Inlay
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import noria.model.components.editor.MarkupData
import noria.model.components.editor.TextAttributesKey

internal val snippetLogger: KLogger = KLoggers.logger("fleet.frontend.code.snippets")

/** Markup over the whole text of one snippet; it has no look of its own. */
data class SnippetBorder(val snippetId: UID) : MarkupData {
  override fun attributesKey(): TextAttributesKey? = null

  override val priority: Int
    get() = 0
}

/** Drawn where a placeholder has no text yet, so that it shows. */
data object EmptyPlaceholder : Inlay

/** What happens to a live snippet, for its session to act on. */
sealed class SnippetSideEffectEvent {
  /** The carets went into the placeholder [index]. */
  data class NavigatedIntoPlaceholder(val index: Int) : SnippetSideEffectEvent()

  /** The snippet is done: its session ends it. */
  data object Shutdown : SnippetSideEffectEvent()
}

/** How a snippet ended: finished by its user, or taken away by anything else. */
enum class SnippetFinishResult { SUCCESS, FAILURE }

/** The indent that a line of a snippet gets: [offset] is where the line's text starts. */
data class LineIndentation(val indent: String, val lineNumber: Long, val offset: Long)

/** The byte as two hex digits. */
internal fun Byte.toHexByte(): String = "%02x".format(this)
