/*
 * Turns an InlineDiff into an editor that shows the diff. The diff lines are flattened into one
 * text, each changed line prefixed with "+" or "-" (a line that stays, with a space). Inside a
 * single kernel change, that text becomes a local document and an editor, inline diff markup is
 * attached, and the editor layout is limited to slices that buildDiffSlices computes with the
 * context line size setting.
 */
package fleet.frontend.code.daemon.ui

import andel.text.Text
import andel.text.textLines
import fleet.api.FileAddress
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.withoutErrorHighlighting
import fleet.common.document.EditorEntity
import fleet.diff.common.InlineDiff
import fleet.diff.common.InlineDiffLine
import fleet.diff.common.buildDiffSlices
import fleet.diff.frontend.createInlineDiffMarkup
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.createEditor
import fleet.frontend.editor.layout
import fleet.frontend.navigation.createLocalDocument
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.change

suspend fun createRealInlineDiffEditor(diff: InlineDiff, fileAddress: FileAddress? = null, scrollToMainCaret: Boolean = true): EditorEntity {
  val str = diffLinesToString(diff.lines)
  val text = Text.fromString(str)
  // The slices come from the same Text that backs the document, so their line indices match the
  // editor's lines.
  val lineRanges = buildDiffSlices(diff, text, text.view().textLines(), queryFrontendSettings(AltEnterSettingKeys.contextLineSize))

  val editor = change {
    // With no fileAddress the document gets a null location.
    val documentLocation = fileAddress?.let { DocumentLocation(it, true) }?.withoutErrorHighlighting()
    val innerDocument = createLocalDocument(text, location = documentLocation)


    val editor = createEditor(innerDocument, emptyList())
    createInlineDiffMarkup(this, diff, editor)

    val editorLayout = editor.layout!!
    editorLayout.setSlices(this, lineRanges)
    if (!scrollToMainCaret) {
      // Clearing the pending scroll command stops the editor from scrolling to the main caret when
      // it opens.
      editorLayout[EditorLayoutEntity.scrollCommandAttr] = null
    }

    editor
  }

  return editor
}

/**
 * The range is inclusive, so subList needs last + 1. For example, lines (added "a", removed "b",
 * unchanged "c") give "+a\n-b\n c".
 */
private fun diffLinesToString(lines: List<InlineDiffLine>, range: IntRange = lines.indices) =
  lines.subList(range.first, range.last + 1).joinToString("\n") {
    "${if (!it.changed) " " else if (it.added) "+" else "-"}${it.text}"
  }
