/* Stand-in for the host's line layout (andel.lines): a fold shows its data in place of a range of the text; inlays, interlines and postlines add to the lines. */
package andel.lines

/** What an editor shows in place of a folded range. */
interface Fold

/** What an editor draws below the line of an interval. */
interface Postline

/** What an editor draws inside a line, at an offset. */
interface Inlay

/** What an editor draws between lines: above the line where its interval starts, or below the one where it ends. */
interface Interline {
  val binding: Binding

  enum class Binding { AboveLine, BelowLine }
}

/** Wraps lines at [width] with chars [charWidth] wide (no wrap at an infinite width). */
class FixedWidthSoftWrapBuilder(val width: Float, val charWidth: Float)
