/*
 * The inlays that the daemon's inlay hints become: a text (a parameter name, a type), a colour
 * swatch, and the mark of a suspending call.
 */
package fleet.frontend.code.daemon.inlayHint

import andel.lines.Inlay
import androidx.compose.ui.graphics.Color
import fleet.protocol.code.daemon.DaemonApi

data class DaemonInlay(val label: String, val tooltip: String?, val kind: DaemonApi.InlayKind) : Inlay

/** A swatch of the colour that [label] writes as a hex literal: 0xAARRGGBB, 0xRRGGBB or #RRGGBB. */
data class ColorInlay(val label: String) : Inlay {
  val color: Color
    get() {
      val digits = label.removePrefix("#").removePrefix("0x").removePrefix("0X")
      val argb = digits.toLongOrNull(16) ?: return Color.Transparent
      return Color(if (digits.length <= 6) argb or 0xFF000000 else argb)
    }
}

/** The mark of a call that may suspend. */
class SuspendInlay : Inlay {
  override fun equals(other: Any?): Boolean = other is SuspendInlay
  override fun hashCode(): Int = SuspendInlay::class.hashCode()
  override fun toString(): String = "SuspendInlay"
}
