/*
 * Maps a daemon highlight to an inlay interval that uses the highlight's id and its start and end
 * offsets. Inlay hints become a color inlay or a general daemon inlay, depending on their kind.
 * Code vision info becomes a suspend inlay. Any other highlight is logged as an error and yields
 * null.
 */
package fleet.frontend.code.daemon

import andel.intervals.Interval
import andel.lines.Inlay

import fleet.frontend.code.daemon.inlayHint.ColorInlay
import fleet.frontend.code.daemon.inlayHint.DaemonInlay
import fleet.frontend.code.daemon.inlayHint.SuspendInlay
import fleet.protocol.code.daemon.DaemonApi

internal object HighlightToInlayInterval : (DaemonApi.Highlight) -> Interval<Long, Inlay>? {
  override fun invoke(anyHighlight: DaemonApi.Highlight): Interval<Long, Inlay>? {
    return if (anyHighlight is DaemonApi.Highlight.InlayHint) {
      Interval(
        anyHighlight.id,
        anyHighlight.startOffset,
        anyHighlight.endOffset,
        false,
        false,
        when (anyHighlight.kind) {
          // Color hints keep only the label; every other kind also keeps the tooltip and kind.
          DaemonApi.InlayKind.COLOR -> ColorInlay(anyHighlight.label)
          else -> DaemonInlay(anyHighlight.label, anyHighlight.tooltip, anyHighlight.kind)
        },
      )
    }
    else if (anyHighlight is DaemonApi.Highlight.CodeVisionInfo) {
      Interval(
        anyHighlight.id,
        anyHighlight.startOffset,
        anyHighlight.endOffset,
        false,
        false,
        SuspendInlay(),
      )
    }
    else {
      DocumentDaemonEntity.logger.error("Unknown highlight $anyHighlight in inlay loop")
      null
    }
  }
}
