/*
 * Stand-in for the host's diff model (fleet.diff.common): an inline diff, the lines of a text before
 * and after a change in one list (the lines that went beside those that came, amid those that stay),
 * whose line diff java-diff-utils computes, and the slices of its text that show the changed lines.
 */
package fleet.diff.common

import andel.text.Text
import andel.text.TextLines
import andel.text.TextRange
import com.github.difflib.DiffUtils

/** A line of an inline diff: one that came ([added]) or went, or, not [changed], one that stays. */
data class InlineDiffLine(val text: String, val added: Boolean, val changed: Boolean = true)

/** The lines of a text before and after a change, in their order. */
data class InlineDiff(val lines: List<InlineDiffLine>) {
  companion object {
    /** The inline diff of [before] and [after], line by line. */
    fun of(before: String, after: String): InlineDiff {
      val old = before.lines()
      val lines = mutableListOf<InlineDiffLine>()
      var next = 0
      for (delta in DiffUtils.diff(old, after.lines()).deltas) {
        while (next < delta.source.position) lines += InlineDiffLine(old[next++], added = true, changed = false)
        delta.source.lines.forEach { lines += InlineDiffLine(it, added = false) }
        delta.target.lines.forEach { lines += InlineDiffLine(it, added = true) }
        next += delta.source.size()
      }
      while (next < old.size) lines += InlineDiffLine(old[next++], added = true, changed = false)
      return InlineDiff(lines)
    }
  }
}

/**
 * The ranges of [text] (the diff's lines, one a line, whose [lines] these are) that show the changed
 * lines of [diff], each with [contextLineSize] lines around it; ranges that meet are one.
 */
fun buildDiffSlices(diff: InlineDiff, text: Text, lines: TextLines, contextLineSize: Int): List<TextRange> {
  val lastLine = text.lineCount.toInt() - 1
  val slices = mutableListOf<IntRange>()
  diff.lines.forEachIndexed { index, line ->
    if (!line.changed) return@forEachIndexed
    val slice = maxOf(0, index - contextLineSize)..minOf(lastLine, index + contextLineSize)
    val previous = slices.lastOrNull()
    if (previous != null && slice.first <= previous.last + 1) slices[slices.lastIndex] = previous.first..slice.last
    else slices += slice
  }
  return slices.map { TextRange(lines[it.first.toLong()].fromChar, lines[it.last.toLong()].toChar) }
}
