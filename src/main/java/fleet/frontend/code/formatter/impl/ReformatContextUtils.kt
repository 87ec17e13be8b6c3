/*
 * Works out which text ranges a reformat should cover, and whether a range formatter is needed,
 * from the reformat mode and the editor's carets and selections. Ranges are returned captured
 * against the document rather than as plain offsets. Separately, for each caret sitting inside a
 * whitespace-only line prefix, it records that prefix together with a captured line-start offset.
 */
package fleet.frontend.code.formatter.impl

import andel.editor.Caret
import andel.editor.MultiCaret
import andel.operation.CapturedTextRange
import andel.operation.captureOffset
import andel.operation.captureTextRange
import andel.text.TextRange
import andel.text.dropLeadingWhitespace
import andel.text.textLineAtOffset

import fleet.common.document.DocumentEntity
import fleet.common.document.asDocument
import fleet.common.document.editors
import fleet.frontend.code.formatter.api.ReformatMode
import fleet.frontend.code.formatter.api.SavedCaret
import fleet.frontend.editor.multiCaret

/**
 * partition keeps relative order, so the primary caret comes first and the others follow in their
 * original order.
 */
private fun MultiCaret.primaryFirstCarets(): List<Caret> {
  val (p, rest) = carets.partition { it.caretId == primaryCaret.caretId }
  return p + rest
}

/** Explicit range, else selections other than the whole text (primary caret first), else the whole document */
internal fun DocumentEntity.findSelectionRangesToReformat(mode: ReformatMode): List<CapturedTextRange> = when (mode) {
  is ReformatMode.Explicit -> {
    if (mode.range != null) listOf(mode.range)
    else mode.editorEntity.let {
      val entireFile = TextRange(0, it.document.text.charCount)
      // Selections covering exactly the whole text are dropped; if nothing remains, the whole
      // document is used. Example: one caret selecting 0 to charCount gives an empty list, so the
      // fallback applies.
      if (it.multiCaret.carets.any(Caret::hasSelection))
        it.multiCaret.primaryFirstCarets().mapNotNull { if (it.hasSelection() && it.selection != entireFile) it.selection else null }.map { asDocument().captureTextRange(it) }
          .ifEmpty { listOf(asDocument().captureTextRange(entireFile)) }
      else listOf(asDocument().captureTextRange(TextRange(0, text.charCount)))
    }
  }
  ReformatMode.Implicit -> listOf(asDocument().captureTextRange(TextRange(0, text.charCount)))
}

/**
 * Mirrors findSelectionRangesToReformat: true only when that function would return something other
 * than the whole document.
 */
internal fun ReformatMode.requiresRangeFormatter(): Boolean = when (this) {
  is ReformatMode.Explicit -> range != null || editorEntity.let {
    val entireFile = TextRange(0, it.document.text.charCount)
    it.multiCaret.carets.any { it.hasSelection() && it.selection != entireFile }
  }
  ReformatMode.Implicit -> {
    false
  }
}

/** Remembers the indentation before carets that sit inside a whitespace-only line prefix */
internal fun DocumentEntity.caretsToSave(): List<SavedCaret> {
  // Looks at every caret of every editor showing this document.
  return editors.flatMap { it.multiCaret.carets.mapNotNull(fun Caret.(): SavedCaret? {
    val line = text.view().textLineAtOffset(offset.toInt())
    // Only carets strictly after the line start, on a non-empty line of only whitespace. Example:
    // line "    " with the caret at column 2 saves "  " anchored at the line start.
    if (offset > line.fromChar && line.isNotEmpty() && line.dropLeadingWhitespace().isEmpty()) {
      val lineStart = line.fromChar.toInt()
      val textToSave = text.view().string(lineStart, offset.toInt())
      return SavedCaret(asDocument().captureOffset(line.fromChar), textToSave)
    }
    return null
  }) }
}
