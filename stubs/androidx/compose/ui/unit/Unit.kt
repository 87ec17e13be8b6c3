/* Stand-in for what the host's own Compose build adds to androidx.compose.ui.unit: constraints narrowed to widths. */
package androidx.compose.ui.unit

/** The constraints with their widths between [minWidth] and [maxWidth] (kept inside the old bounds). */
fun Constraints.tighten(minWidth: Int = this.minWidth, maxWidth: Int = this.maxWidth): Constraints {
  val max = maxWidth.coerceIn(this.minWidth, this.maxWidth)
  return Constraints(minWidth = minWidth.coerceIn(this.minWidth, max), maxWidth = max, minHeight = minHeight, maxHeight = this.maxHeight)
}
