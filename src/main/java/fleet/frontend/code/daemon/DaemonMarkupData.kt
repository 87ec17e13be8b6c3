/*
 * Wraps one daemon markup highlight as editor markup, copying its id, offsets, severity, text
 * attribute key, tooltip, description and quick fixes into fields at construction, with a fixed
 * priority of 2 and an attributes key whose hoverable kind is Info.
 */
package fleet.frontend.code.daemon

import fleet.protocol.code.daemon.DaemonApi
import noria.model.components.editor.HoverableKind
import noria.model.components.editor.MarkupData
import noria.model.components.editor.TextAttributesKey
import org.jetbrains.annotations.TestOnly

data class DaemonMarkupData(private val highlightInternal: DaemonApi.Highlight.Markup) : MarkupData {
  internal val id: Long = highlightInternal.id

  /**
   * Both offsets keep the values the highlight carried at construction.
   */
  @get:TestOnly
  val initialStartOffset: Long = highlightInternal.startOffset

  @get:TestOnly
  val initialEndOffset: Long = highlightInternal.endOffset

  val severity: DaemonApi.Severity = highlightInternal.severity
  val textAttributeKey = highlightInternal.textAttributeKey
  val tooltip: String? = highlightInternal.tooltip
  val description: String? = highlightInternal.description
  internal val quickFixes: List<DaemonApi.QuickFix>? = highlightInternal.quickFixes

  override val priority: Int
    get() = 2

  override fun attributesKey(): TextAttributesKey {
    // Only hoverableKind differs from the key derived from the highlight.
    return key(highlightInternal).copy(hoverableKind = HoverableKind.Info)
  }
}
