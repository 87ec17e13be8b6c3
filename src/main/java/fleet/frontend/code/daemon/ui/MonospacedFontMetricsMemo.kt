/*
 * Memo function that picks editor font metrics for monospaced text: grid-aligned metrics when
 * symbols should line up on the character grid, paragraph metrics otherwise.
 */
package fleet.frontend.code.daemon.ui

import fleet.compose.theme.text.gridAlignedMonospacedEditorFontMetrics
import fleet.compose.theme.text.paragraphMonospacedEditorFontMetrics
import noria.NoriaContext
import noria.ui.components.editor.MonospacedFontMetrics

internal class MonospacedFontMetricsMemo(private val alignSymbolsByGrid: Boolean) : (NoriaContext) -> MonospacedFontMetrics {
  override fun invoke(memo: NoriaContext): MonospacedFontMetrics {
    return if (alignSymbolsByGrid) {
      memo.gridAlignedMonospacedEditorFontMetrics()
    }
    else {
      memo.paragraphMonospacedEditorFontMetrics()
    }
  }
}
