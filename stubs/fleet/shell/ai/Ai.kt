/*
 * Stand-in for another plugin that the shell plays: an AI completion service that contributes
 * inline completions. It has no model: its suggestion for a line is the rest of the nearest earlier
 * line that starts like it (with that line's block, where it opens one), computed from the
 * document; it logs what became of its suggestions, and registers its action that turns it off.
 */
package fleet.shell.ai

import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.rhizomedb.entities
import fleet.common.document.EditorEntity
import fleet.common.document.LocalAnchor
import fleet.common.fus.EventLog
import fleet.common.fus.eventLogGroup
import fleet.dock.connectors.fus.FusApiKind
import fleet.frontend.actions.actions
import fleet.frontend.code.inlineCompletion.DisableAiCompletionActionId
import fleet.frontend.code.inlineCompletion.InlineCompletionContributor
import fleet.frontend.code.inlineCompletion.InlineCompletionContributorEntity
import fleet.frontend.code.inlineCompletion.InlineCompletionEventType
import fleet.frontend.code.inlineCompletion.InlineCompletionSuggestion
import fleet.kernel.plugins.ContributionScope
import fleet.util.openmap.BoundedOpenMap
import noria.model.buildAction

class AiCompletionContributor : InlineCompletionContributor {
  @Volatile var enabled: Boolean = true

  /** The document's length when each suggestion was made or last brought up to date. */
  private val lengths = java.util.Collections.synchronizedMap(java.util.IdentityHashMap<InlineCompletionSuggestion, Int>())

  override suspend fun complete(editor: EditorEntity, anchor: LocalAnchor): InlineCompletionSuggestion? {
    if (!enabled) return null
    val text = editor.document.text.toString()
    val offset = anchor.offset.toInt()
    val suggestion = suggestionAt(text, offset) ?: return null
    return InlineCompletionSuggestion(suggestion, listOf(offset.toLong() to suggestion), null, BoundedOpenMap.empty()).also { lengths[it] = text.length }
  }

  override fun updateSuggestion(editor: EditorEntity, anchor: LocalAnchor, suggestion: InlineCompletionSuggestion): InlineCompletionSuggestion? {
    val before = lengths[suggestion] ?: return null
    val text = editor.document.text.toString()
    val (offset, ghost) = suggestion.parts.firstOrNull() ?: return null
    val typedLength = text.length - before
    if (typedLength == 0) return suggestion
    if (typedLength < 0 || offset + typedLength > text.length) return null
    val typed = text.substring(offset.toInt(), offset.toInt() + typedLength)
    if (!ghost.startsWith(typed)) return null
    val rest = ghost.removePrefix(typed)
    return InlineCompletionSuggestion(rest, listOf(offset + typedLength to rest), null, suggestion.meta).also { lengths[it] = text.length }
  }

  override fun report(eventType: InlineCompletionEventType, meta: BoundedOpenMap<InlineCompletionContributor, Any>) {
    EventLog.log(group, eventType.toString(), emptyMap())
  }

  companion object {
    val group = EventLogGroup("ai.completion", 1, EventLogGroup.Type.COUNTER, "inline completions of the AI service")

    /**
     * The rest of the nearest earlier line whose text (less its indent) starts with the current
     * line's text before [offset] and goes on; where the lines after it are indented deeper (its
     * block), those too, with the line at its indent that closes the block, indented as the current line.
     */
    fun suggestionAt(text: String, offset: Int): String? {
      val lineStart = text.lastIndexOf('\n', offset - 1) + 1
      val prefix = text.substring(lineStart, offset)
      val typed = prefix.trimStart()
      if (typed.isEmpty() || text.indexOf('\n', offset).let { end -> text.substring(offset, if (end < 0) text.length else end) }.isNotBlank()) return null
      val lines = text.substring(0, lineStart).split('\n')
      val currentIndent = prefix.substring(0, prefix.length - typed.length)
      for (i in lines.indices.reversed()) {
        val line = lines[i]
        val trimmed = line.trimStart()
        if (trimmed.length <= typed.length || !trimmed.startsWith(typed)) continue
        val indent = line.length - trimmed.length
        val block = mutableListOf(trimmed.substring(typed.length))
        for (next in lines.drop(i + 1)) {
          val nextIndent = next.length - next.trimStart().length
          if (next.isNotBlank() && nextIndent > indent) block += currentIndent + next.substring(indent)
          else {
            if (next.isNotBlank() && nextIndent == indent && next.trimStart().startsWith("}")) block += currentIndent + next.trimStart()
            break
          }
        }
        return block.joinToString("\n")
      }
      return null
    }
  }
}

/** The AI plugin's part: its contributor, its statistics group, and its action that turns it off. */
fun ContributionScope.registerAiCompletion(contributor: AiCompletionContributor) {
  eventLogGroup({ AiCompletionContributor.group }, FusApiKind.Main)
  new(InlineCompletionContributorEntity) {
    it[InlineCompletionContributorEntity.nameAttr] = "ai"
    it[InlineCompletionContributorEntity.contributorAttr] = contributor
  }
  actions(buildAction(DisableAiCompletionActionId, "Disable AI Code Completion") {
    callback { contributor.enabled = false }
  })
}
