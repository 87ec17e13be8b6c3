/*
 * Resolves TextMate snippet variables to strings for one editor and caret.
 * createTMVariableResolver returns a VariableResolver that maps a variable name to a
 * TextMateVariable. It then dispatches to private helpers that read the document text, the file
 * and workspace location, the clipboard, the local clock, a random source or the language
 * commenter. Unknown names and editors that no longer exist yield null, as do some location and
 * comment variables when that data is absent. Date, time and random values are computed anew on
 * every call.
 */
package fleet.frontend.code.snippets

import andel.editor.Caret
import andel.editor.substring
import andel.text.Text
import andel.text.TextLine
import andel.text.TextRange
import andel.text.textAroundOrNull
import andel.text.textLines

import com.jetbrains.rhizomedb.exists

import fleet.api.FileAddress
import fleet.api.name
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.locationFileAddress
import fleet.common.fs.findWorkspaceRootEntity
import fleet.common.fs.trimFileAddress
import fleet.frontend.lang.commenter.Commenter
import fleet.util.Random
import fleet.util.UID

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

import kotlinx.datetime.Clock

import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.clipboard
import noria.windowManagement.extensions.text

/**
 * Chooses between decimal and hexadecimal output in randomSixDigits.
 */
private enum class Base {
  Decimal,
  HEX,
}

/**
 * Chooses which commenter token getComment returns.
 */
private enum class Comment {
  BLOCK_START,
  BLOCK_END,
  LINE
}

/**
 * The caret is captured as a value when the resolver is created, so every later resolve uses that
 * same caret position and selection.
 */
fun createTMVariableResolver(
  editor: EditorEntity,
  caret: Caret,
  honorCamelHumps: Boolean,
  commenter: Commenter<*>?,
  windowManager: WindowManager
): VariableResolver =
  object : VariableResolver {
    override fun resolve(variable: Variable): String? {
      // A name that is not a TextMate variable gives null, and the safe call passes that null
      // through as the result.
      val tmVariable = TextMateVariable.nullableValueOf(variable.name)

      // The editor is checked on each call, so once the entity no longer exists every variable
      // resolves to null.
      return if (editor.exists()) {
        tmVariable?.let { resolve(it) }
      } else null
    }

    // This when is exhaustive over TextMateVariable, so every new enum constant needs a branch
    // here.
    fun resolve(tmVariable: TextMateVariable) =
      when (tmVariable) {
        TextMateVariable.TM_SELECTED_TEXT -> currentlySelectedText(editor.document.text, caret)
        TextMateVariable.TM_CURRENT_LINE -> currentLine(editor.document.text, caret)
        TextMateVariable.TM_CURRENT_WORD -> currentWord(editor.document.text, caret, honorCamelHumps)
        TextMateVariable.TM_LINE_INDEX -> currentLineIndex(editor.document.text, caret).toString()
        TextMateVariable.TM_LINE_NUMBER -> currentLineNumber(editor.document.text, caret).toString()
        TextMateVariable.TM_FILENAME -> filename(editor.document.locationFileAddress)
        TextMateVariable.TM_FILENAME_BASE -> filenameBase(editor.document.locationFileAddress)
        // Yields the joined path of the file's parent directory, or null when the document has no
        // file address.
        TextMateVariable.TM_DIRECTORY -> editor.document.locationFileAddress?.path?.parent()?.joinToString()
        TextMateVariable.TM_FILEPATH -> editor.document.locationFileAddress?.path?.joinToString()
        TextMateVariable.RELATIVE_FILEPATH -> relativeFilePath(editor.document.locationFileAddress)
        TextMateVariable.CLIPBOARD -> windowManager.clipboard.text
        TextMateVariable.WORKSPACE_FOLDER -> workspaceFolderPath(editor.document)
        TextMateVariable.WORKSPACE_NAME -> workspaceFolderName(editor.document)
        // Each pattern uses DateTimeFormatter letters; for example, "yy" gives the last two digits
        // of the year and "HH" gives the 24-hour hour.
        TextMateVariable.CURRENT_YEAR -> dateTime("yyyy")
        TextMateVariable.CURRENT_YEAR_SHORT -> dateTime("yy")
        TextMateVariable.CURRENT_MONTH -> dateTime("MM")
        TextMateVariable.CURRENT_MONTH_NAME -> currentMonthName(false)
        TextMateVariable.CURRENT_MONTH_NAME_SHORT -> currentMonthName(true)
        TextMateVariable.CURRENT_DATE -> dateTime("dd")
        TextMateVariable.CURRENT_DAY_NAME -> currentDayName(false)
        TextMateVariable.CURRENT_DAY_NAME_SHORT -> currentDayName(true)
        TextMateVariable.CURRENT_HOUR -> dateTime("HH")
        TextMateVariable.CURRENT_MINUTE -> dateTime("mm")
        TextMateVariable.CURRENT_SECOND -> dateTime("ss")
        TextMateVariable.CURRENT_SECONDS_UNIX -> secondsSinceEpoch()
        TextMateVariable.RANDOM -> randomSixDigits(Base.Decimal)
        TextMateVariable.RANDOM_HEX -> randomSixDigits(Base.HEX)
        TextMateVariable.UUID -> UID.random().toString()
        TextMateVariable.BLOCK_COMMENT_START -> getComment(Comment.BLOCK_START, commenter)
        TextMateVariable.BLOCK_COMMENT_END -> getComment(Comment.BLOCK_END, commenter)
        TextMateVariable.LINE_COMMENT -> getComment(Comment.LINE, commenter)
      }
  }

/**
 * Returns an empty string rather than null when the caret has no selection.
 */
private fun currentlySelectedText(text: Text, caret: Caret): String =
  when (caret.hasSelection()) {
    false -> ""
    true -> text.substring(caret.selection)
  }

/**
 * Returns the full text of the line that contains the caret offset.
 */
private fun currentLine(text: Text, caret: Caret): String {
  val currentLine: TextLine = text.view().textLines().atCharOffset(caret.offset)
  return currentLine.toString()
}

/**
 * Takes the range around the caret, split at camel humps when honorCamelHumps is set, and returns
 * an empty string when there is no such range.
 */
private fun currentWord(text: Text, caret: Caret, honorCamelHumps: Boolean): String {
  val range: TextRange? = caret.textAroundOrNull(text.view(), honorCamelHumps)
  return when {
    range != null -> text.substring(range)
    else -> ""
  }
}

/**
 * Returns the zero-based index of the caret's line.
 */
private fun currentLineIndex(text: Text, caret: Caret): Long {
  val currentLine: TextLine = text.view().textLines().atCharOffset(caret.offset)
  return currentLine.lineNumber
}

/**
 * Line numbers are one-based, so a caret on line index 0 gives line number 1.
 */
private fun currentLineNumber(text: Text, caret: Caret): Long =
  currentLineIndex(text, caret) + 1

private fun filename(fileAddress: FileAddress?): String =
  fileAddress?.name.orEmpty()

/**
 * Only the last extension is stripped, so "a.tar.gz" becomes "a.tar"; a name without a dot is
 * returned unchanged.
 */
private fun filenameBase(fileAddress: FileAddress?): String =
  filename(fileAddress).substringBeforeLast(".")

/**
 * Returns the path from trimFileAddress, or an empty string when there is no file address.
 */
private fun relativeFilePath(fileAddress: FileAddress?): String =
  fileAddress?.let { trimFileAddress(it) }.orEmpty()

/**
 * Returns null when no workspace root is found or the root has no directory address.
 */
private fun workspaceFolderPath(documentEntity: DocumentEntity): String? =
  findWorkspaceRootEntity(documentEntity)?.dirAddress?.path?.joinToString()

private fun workspaceFolderName(documentEntity: DocumentEntity): String? =
  findWorkspaceRootEntity(documentEntity)?.dirAddress?.name

/**
 * Uses LocalDateTime.now(), so the result is in the JVM default time zone.
 */
private fun dateTime(patter: String): String =
  LocalDateTime.now().format(DateTimeFormatter.ofPattern(patter))

/**
 * Standalone styles give the month name as written on its own, in the default locale; a true short
 * flag gives the abbreviated form.
 */
private fun currentMonthName(short: Boolean): String {
  val textStyle = if (short) TextStyle.SHORT_STANDALONE else TextStyle.FULL_STANDALONE
  return LocalDateTime.now().month.getDisplayName(
    textStyle,
    Locale.getDefault()
  )
}

private fun currentDayName(short: Boolean): String {
  val textStyle = if (short) TextStyle.SHORT_STANDALONE else TextStyle.FULL_STANDALONE
  return LocalDateTime.now().dayOfWeek.getDisplayName(
    textStyle,
    Locale.getDefault()
  )
}

/**
 * Returns whole seconds since the Unix epoch, read from the system clock.
 */
private fun secondsSinceEpoch(): String =
  Clock.System.now().epochSeconds.toString()

private fun randomSixDigits(base: Base): String =
  when (base) {
    // padStart adds leading zeros so every value has six digits; for example, 4217 becomes
    // "004217".
    Base.Decimal -> Random.nextInt(1000000).toString().padStart(6, '0')
    // Three random bytes, each converted by toHexByte and joined with no separator.
    Base.HEX -> Random.nextBytes(3).joinToString(separator = "") { it.toHexByte() }
  }

/**
 * Returns null when no commenter is given or the commenter has no such token, which leaves the
 * variable unresolved.
 */
private fun getComment(comment: Comment, commenter: Commenter<*>?): String? =
  when (comment) {
    Comment.BLOCK_START -> commenter?.blockCommentPrefix
    Comment.BLOCK_END -> commenter?.blockCommentSuffix
    Comment.LINE -> commenter?.lineCommentPrefix
  }
