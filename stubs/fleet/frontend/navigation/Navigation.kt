/*
 * Stand-in for the host's navigation (fleet.frontend.navigation): opened views are kept for the
 * shell to print; a file view opens the file's editor with its carets and gives it the focus.
 */
package fleet.frontend.navigation

import andel.editor.Caret
import andel.editor.CaretId
import andel.editor.CaretPosition
import andel.editor.MultiCaret
import andel.text.textLine
import andel.text.textLineAtOffset
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.api.FileDescriptor
import fleet.api.Location
import fleet.api.LocationInFile
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentEntity.Companion.newDocument
import fleet.common.document.DocumentFileEntity
import fleet.common.document.EditorEntity
import fleet.common.document.editors
import fleet.common.user.UserEntity
import fleet.frontend.editor.multiCaret
import fleet.frontend.layout.ShowOpts
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.ViewTypeId
data class ViewEntity<T>(val target: T)

object OpenedViews {
  val opened: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
}

fun <T> navigate(target: T, showOpts: ShowOpts): ViewEntity<T> {
  val fileView = (target as? ViewLocation<*>)?.location as? FileViewLocation ?: (target as? Location)?.toFileViewLocation()
  OpenedViews.opened.add(if (fileView != null) openFileView(fileView).describe() else target.toString())
  return ViewEntity(target)
}

/** A kind of view that [navigate] opens for its targets. */
data class ViewType<T>(val name: String) {
  override fun toString(): String = name
}

sealed class SettingsNavigationTarget {
  data class LocationAndSettingsKey(val key: String, val location: fleet.common.settings.SettingsLocation) : SettingsNavigationTarget()
}

val settingsViewType: ViewType<SettingsNavigationTarget> = ViewType("settings")

fun <T> navigate(viewType: ViewType<T>, target: T, showOpts: ShowOpts): ViewEntity<T> {
  OpenedViews.opened.add("$viewType $target")
  return ViewEntity(target)
}
/** Where a file view puts its caret: at an offset, or at a line and column (from 0). */
sealed class NavigationCaretPosition {
  data class Offset(val offset: Long) : NavigationCaretPosition()
  data class LineColumn(val line: Long, val column: Long = 0) : NavigationCaretPosition()
}

/** A file, with where its editor's caret goes. */
data class FileViewLocation(val file: FileDescriptor, val caretPositions: List<NavigationCaretPosition> = emptyList()) {
  fun copy(caretPosition: List<NavigationCaretPosition>): FileViewLocation = copy(caretPositions = caretPosition)
}

val fileViewId: ViewTypeId<FileViewLocation> = ViewTypeId("file")

fun Location.toFileViewLocation(): FileViewLocation? =
  (this as? LocationInFile)?.let { FileViewLocation(it.file, listOf(NavigationCaretPosition.Offset(it.range.start))) }

/** The editor that has the focus, and the documents in the order they had it (the latest last). */
object EditorFocus {
  @Volatile var focused: EditorEntity? = null
    private set
  val history: MutableList<DocumentEntity> = java.util.Collections.synchronizedList(mutableListOf())

  fun focus(editor: EditorEntity?) {
    focused = editor
    if (editor != null) editor.document.let { history.remove(it); history.add(it) }
  }

  fun clear() {
    focused = null
    history.clear()
  }
}

/** Opens the file in its editor (opening the document from disk where it is not open yet), puts the caret, and focuses it. */
fun openFileView(location: FileViewLocation): EditorEntity {
  val editor = ChangeScope.transact {
    val document = entity(DocumentEntity.UidAttr, location.file.path) as DocumentEntity?
                   ?: java.io.File(location.file.path).let { file ->
                     newDocument(location.file, file.readText(), file.canWrite()).also { document ->
                       new(DocumentFileEntity) { it[DocumentFileEntity.FileAddressAttr] = location.file; it[DocumentFileEntity.DocumentAttr] = document }
                     }
                   }
    val editor = document.editors.firstOrNull() ?: new(EditorEntity) {
      it[EditorEntity.DocumentAttr] = document
      it[EditorEntity.UserAttr] = UserEntity.all().first()
      it[EditorEntity.CaretsAttr] = MultiCaret(listOf(Caret(CaretPosition(0), CaretId("primary"))), CaretId("primary"))
    }
    val view = document.text.view()
    val offset = when (val position = location.caretPositions.firstOrNull()) {
      is NavigationCaretPosition.Offset -> position.offset
      is NavigationCaretPosition.LineColumn -> view.textLine(position.line.toInt().coerceIn(0, view.linesCount - 1)).let { line ->
        minOf(line.fromChar + position.column, line.toChar)
      }
      null -> editor.multiCaret.primaryCaret.offset
    }.coerceIn(0L, view.charCount.toLong())
    val carets = editor.multiCaret
    editor[EditorEntity.CaretsAttr] = carets.copy(carets = listOf(Caret(CaretPosition(offset), carets.primaryCaretId)))
    editor
  }
  EditorFocus.focus(editor)
  return editor
}

/** The editor's file name with its caret's line and column, from 1. */
fun EditorEntity.describe(): String {
  val offset = multiCaret.primaryCaret.offset.toInt()
  val line = document.text.view().textLineAtOffset(offset)
  return "editor ${document.file.path.substringAfterLast('/')}:${line.lineNumber + 1}:${offset - line.fromChar + 1}"
}

/** The text search view, opened with its query. */
val textSearchViewId: ViewTypeId<String> = ViewTypeId("textSearch")

/** How a view or a dialog renders: the shell draws every one the same way. */
class RenderOptions
