/*
 * Stand-in for the host's editor frontend (fleet.frontend.editor): carets of an editor, shared
 * indent settings, and sagas that the editor cancels (on Escape, or on typing where asked).
 */
package fleet.frontend.editor

import andel.editor.MultiCaret
import com.jetbrains.rhizomedb.get
import fleet.common.document.EditorEntity
import fleet.common.document.createAnchor
import fleet.common.document.createRangeMarker
import fleet.common.document.mutate
import fleet.common.document.startCommand
import fleet.common.document.timestamp
import fleet.common.settings.SettingsKey
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

val EditorEntity.multiCaret: MultiCaret get() = this[EditorEntity.CaretsAttr]

@Serializable
enum class EditorIndentStyle { Spaces, Tabs }

object SharedEditorSettingsKeys {
  val tabSize = SettingsKey("editor.tabSize", 4, Int.serializer())
  val indentStyle = SettingsKey("editor.indentStyle", EditorIndentStyle.Spaces, EditorIndentStyle.serializer())
}

/** The media types whose indent an .editorconfig sets; the stand-in reads none. */
fun editorConfigDefaults(): Map<String, Int> = emptyMap()

class EditorCancellableSaga(val editor: EditorEntity, val job: Job, val cancelOnTyping: Boolean)

object EditorSagas {
  val registered: MutableList<EditorCancellableSaga> = java.util.Collections.synchronizedList(mutableListOf())

  /** Cancels the sagas of [editor]; [typing] cancels only those registered to stop on typing. */
  fun cancel(editor: EditorEntity, typing: Boolean) {
    registered.filter { it.editor == editor && (!typing || it.cancelOnTyping) }.forEach {
      it.job.cancel()
      registered.remove(it)
    }
  }
}

/** Registers the calling coroutine as one that the editor cancels. */
suspend fun registerAsEditorCancellableSaga(editor: EditorEntity, cancelOnTyping: Boolean = true): EditorCancellableSaga {
  val job = currentCoroutineContext()[Job]!!
  val saga = EditorCancellableSaga(editor, job, cancelOnTyping)
  EditorSagas.registered.add(saga)
  job.invokeOnCompletion { EditorSagas.registered.remove(saga) }
  return saga
}

/** A fold of an editor's layout: [data] stands in place of the text of [marker]'s range. */
class FoldInterval(val id: Long, val marker: fleet.common.document.RangeMarkerEntity, val data: andel.lines.Fold) {
  val range: andel.text.TextRange get() = marker.range
}

class Folds(val intervals: List<FoldInterval>) {
  fun findById(id: Long): FoldInterval? = intervals.firstOrNull { it.id == id }
}

/** A postline: [data] drawn below the line of [anchor]. */
class Postline(val id: Long, val anchor: fleet.common.document.AnchorEntity, val data: Any)

class EditorMarkup(val folds: Folds?, val postlines: List<Postline>)

private val layoutIds = java.util.concurrent.atomic.AtomicLong(1)

/** How an editor is laid out: its folds and postlines, and where its focus is. */
data class EditorLayoutEntity(override val eid: com.jetbrains.rhizomedb.EID) : EditorComponentEntity {
  val editorFocusPlace: andel.editor.EditorFocusPlace by editorFocusPlaceAttr
  val editorMarkup: EditorMarkup? get() = EditorMarkup(Folds(this[foldsAttr]), this[postlinesAttr])

  /** Folds [range] of the text, showing [data] in its place. */
  fun addFold(changeScope: com.jetbrains.rhizomedb.ChangeScope, range: andel.text.TextRange, data: andel.lines.Fold): Long {
    val id = layoutIds.getAndIncrement()
    with(changeScope) {
      val marker = createRangeMarker(editor.document, range)
      this@EditorLayoutEntity[foldsAttr] = this@EditorLayoutEntity[foldsAttr] + FoldInterval(id, marker, data)
    }
    return id
  }

  /** Unfolds; the focus of a removed fold goes back to the text. */
  fun removeFolds(changeScope: com.jetbrains.rhizomedb.ChangeScope, ids: List<Long>) = with(changeScope) {
    val (removed, kept) = this@EditorLayoutEntity[foldsAttr].partition { it.id in ids }
    this@EditorLayoutEntity[foldsAttr] = kept
    removed.forEach { if (it.marker.exists()) delete(it.marker) }
    val focus = editorFocusPlace
    if (focus is andel.editor.EditorFocusPlace.Fold && removed.any { it.data == focus.fold }) {
      this@EditorLayoutEntity[editorFocusPlaceAttr] = andel.editor.EditorFocusPlace.Text
    }
  }

  /** Shows [data] below the line of [offset]. */
  fun addPostline(changeScope: com.jetbrains.rhizomedb.ChangeScope, offset: Long, data: Any): Long {
    val id = layoutIds.getAndIncrement()
    with(changeScope) {
      val anchor = createAnchor(editor.document, offset)
      this@EditorLayoutEntity[postlinesAttr] = this@EditorLayoutEntity[postlinesAttr] + Postline(id, anchor, data)
    }
    return id
  }

  fun removePostlines(changeScope: com.jetbrains.rhizomedb.ChangeScope, ids: List<Long>) = with(changeScope) {
    val (removed, kept) = this@EditorLayoutEntity[postlinesAttr].partition { it.id in ids }
    this@EditorLayoutEntity[postlinesAttr] = kept
    removed.forEach { if (it.anchor.exists()) delete(it.anchor) }
  }

  companion object : com.jetbrains.rhizomedb.EntityType<EditorLayoutEntity>(EditorLayoutEntity::class, ::EditorLayoutEntity, EditorComponentEntity) {
    val editorFocusPlaceAttr = requiredTransient<andel.editor.EditorFocusPlace>("editorFocusPlace")
    val foldsAttr = requiredTransient<List<FoldInterval>>("folds")
    val postlinesAttr = requiredTransient<List<Postline>>("postlines")
  }
}

private fun com.jetbrains.rhizomedb.Entity.exists(): Boolean = com.jetbrains.rhizomedb.exists(this)

val EditorEntity.layout: EditorLayoutEntity?
  get() = com.jetbrains.rhizomedb.entities(EditorComponentEntity.editorAttr, this).filterIsInstance<EditorLayoutEntity>().firstOrNull()

@JvmName("layoutOf")
fun EditorEntity.getLayout(): EditorLayoutEntity? = layout

/** The view that shows the editor: the shell shows editors in no views. */
fun EditorLayoutEntity.ownerViewEntity(): fleet.frontend.navigation.ViewEntity<*>? = null

/** An editor component that hears of the editor's commands. */
interface EditorCommandListenerEntity : EditorComponentEntity {
  companion object : com.jetbrains.rhizomedb.Mixin<EditorCommandListenerEntity>(EditorCommandListenerEntity::class, EditorComponentEntity) {
    val editorAttr get() = EditorComponentEntity.editorAttr
  }
}

/** Remembers what the editor's last command did. */
data class LastActionTypeMemorizerEntity(override val eid: com.jetbrains.rhizomedb.EID) : EditorCommandListenerEntity {
  val lastAction: andel.editor.EditorCommandType? by lastActionAttr

  companion object : com.jetbrains.rhizomedb.EntityType<LastActionTypeMemorizerEntity>(
    LastActionTypeMemorizerEntity::class, ::LastActionTypeMemorizerEntity, EditorCommandListenerEntity
  ) {
    val lastActionAttr = optionalTransient<andel.editor.EditorCommandType>("lastAction")
  }
}

private class CommandDocument(private val scope: com.jetbrains.rhizomedb.ChangeScope, private val entity: fleet.common.document.DocumentEntity) : andel.editor.MutableDocument {
  override val text: andel.text.Text get() = entity.text
  override val timestamp: Long get() = entity.timestamp
  override val edits: andel.editor.EditLog get() = entity.editLog
  override fun edit(operation: andel.operation.Operation) {
    entity.mutate(scope, fleet.util.openmap.BoundedOpenMap.empty()) { applyOperation(operation) }
  }
}

/** Runs [body] as one command of the editor, its edits making one undo group under [undoGroupKey]. */
context(changeScope: com.jetbrains.rhizomedb.ChangeScope)
fun EditorEntity.edit(undoGroupKey: andel.undo.UndoGroupKey, body: andel.editor.MutableEditor.() -> Unit) {
  val editorEntity = this
  val command = document.startCommand(changeScope, user, andel.undo.UndoGroupAttributes(undoGroupKey), editorEntity)
  body(object : andel.editor.MutableEditor {
    override val document: andel.editor.MutableDocument = CommandDocument(changeScope, editorEntity.document)
    override var multiCaret: MultiCaret
      get() = editorEntity.multiCaret
      set(value) = with(changeScope) { editorEntity[EditorEntity.CaretsAttr] = value }
  })
  command.close()
}
