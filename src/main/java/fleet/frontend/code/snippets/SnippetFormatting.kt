package fleet.frontend.code.snippets

import andel.editor.Caret
import andel.editor.MutableEditor
import andel.editor.replaceRange
import andel.text.TextRange
import andel.text.dropLeadingWhitespace
import andel.text.line
import andel.text.textLine
import andel.text.textLines
import com.jetbrains.rhizomedb.exists
import fleet.ast.getActualAstAtOffset
import fleet.ast.syntaxDocumentComponents
import fleet.common.document.EditorEntity
import fleet.frontend.editor.editorconfig.EditorConfigs
import fleet.frontend.editor.editorconfig.TypingSettings
import fleet.frontend.editor.editorconfig.fileAddress
import fleet.frontend.lang.IndentingContext
import fleet.frontend.lang.IndentingMode
import fleet.frontend.lang.aspects.nodeAspectProvider
import fleet.frontend.lang.indent.desiredIndent
import fleet.frontend.lang.indent.indenter
import fleet.util.UID

/**
 * Preformats a multiline snippet: every line of its text after the first one gets prefixed
 * with the indentation found on the [caret] line before the [caret].
 */
fun TextmateSnippet.indentOtherLinesBasedOnFirst(editor: EditorEntity, caret: Caret) {
  val preformatNeeded = this.isMultiline()
  if (!preformatNeeded || !editor.exists()) return

  val currentLine = editor.document.text.view().textLines().atCharOffset(caret.offset)
  val precedingLineContent = editor.document.text.view().string(currentLine.fromChar.toInt(), caret.offset.toInt())
  val newLineIndentation = precedingLineContent.takeWhile { it in INDENTATION_SYMBOLS }
  val newLineBase = "\n" + newLineIndentation

  this.walk {
    if (it is Text) {
      it.value = it.value.replace("\n", newLineBase)
    }
    true
  }
}

private fun TextmateSnippet.isMultiline(): Boolean {
  var foundNewLine = false
  this.walk {
    if (it is Text && it.value.contains("\n")) {
      foundNewLine = true
    }
    !foundNewLine
  }
  return foundNewLine
}

private val INDENTATION_SYMBOLS = charArrayOf(' ', '\t')

fun MutableEditor.reindentSnippetLines(snippet: SnippetComponentEntity, editorConfig: EditorConfigs) {
  val indenter = document.indenter
  val existingSyntax = document.syntaxDocumentComponents
  if (indenter != null && existingSyntax.isNotEmpty()) {
    val intervals = snippet.snippetIds.mapNotNull { snippetId ->
      snippet.visibleBorders(snippetId)?.let { snippetId to it }
    }

    // computes the desired indentation of every line of each visible snippet except its first one
    intervals.flatMap { (snippetId, fullBorder) ->
      val firstLine = document.text.view().textLines(true).offsetToLineNumber(fullBorder.start)
      val lastLine = document.text.view().textLines(true).offsetToLineNumber(fullBorder.end)

      val leftMostPlaceholderOffsetForLine = snippet.placeholdersIndexToBorders(snippetId)
        .map { (_, range) -> range }
        .sortedByDescending { it.start }
        .associateBy {
          document.text.view().textLines(true).offsetToLineNumber(it.start)
        }

      (firstLine + 1..lastLine).map { lineNumber ->
        val line = document.text.view().textLine(lineNumber.line)
        val realTextFragment = line.dropLeadingWhitespace()
        val leftMostPlaceholderStart = leftMostPlaceholderOffsetForLine[lineNumber]?.start

        // we need to form the offset at the line, but not the one inside the
        // snippet placeholder (or end of line if the snippet is empty)
        val leftMostReasonableOffset = listOfNotNull(realTextFragment.fromChar, line.toCharExcludingSeparator, leftMostPlaceholderStart).minOrNull()!!

        val ast = getActualAstAtOffset(leftMostReasonableOffset)!!
        val indentationString = desiredIndent(
          leftMostReasonableOffset,
          ast,
          indenter,
          IndentingContext.from(
            document.text,
            document.fileAddress,
            TypingSettings.withDbSettings(editorConfig),
            document.nodeAspectProvider
          ),
          IndentingMode.ADJUST_EXISTING_LINE)
        LineIndentation(indentationString, lineNumber, leftMostReasonableOffset)
      }
    }.sortedByDescending {
      // bottom-up, so that edits don't shift the offsets of lines still to process
      it.lineNumber
    }.forEach { (newLine, lineNumber, leftMostReasonableOffset) ->
      val line = document.text.view().textLine(lineNumber.line)
      if (line.fromChar == line.toCharExcludingSeparator) {
        // an empty line: its preceding line break is rewritten together with the indentation
        document.replaceRange(TextRange(line.fromChar - 1, line.fromChar), "\n" + newLine)
      }
      else {
        document.replaceRange(
          TextRange(line.fromChar, leftMostReasonableOffset),
          newLine
        )
      }
    }
  }
}

/**
 * [TextRange] in editor document denoting snippet borders, if they are visible.
 */
fun SnippetComponentEntity.visibleBorders(snippetUID: UID): TextRange? {
  return intervals?.query(0, Long.MAX_VALUE)?.firstOrNull {
    val data = it.data
    data is SnippetBorder && data.snippetId == snippetUID
  }?.let {
    TextRange(it.from, it.to)
  }
}

fun SnippetComponentEntity.placeholdersIndexToBorders(snippetId: UID): List<Pair<Int, TextRange>> =
  (intervals?.query(0, Long.MAX_VALUE) ?: emptySequence()).mapNotNull { interval ->
    (interval.data as? PlaceholderData)?.takeIf { it.snippetId == snippetId }?.let { it.placeholderIndex to TextRange(interval.from, interval.to) }
  }.toList()
