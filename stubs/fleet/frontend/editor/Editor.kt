/*
 * Stand-in for the host's editor frontend (fleet.frontend.editor): carets of an editor, shared
 * indent settings, sagas that the editor cancels (on Escape, or on typing where asked), and the
 * committing of document components.
 */
package fleet.frontend.editor

import andel.editor.MultiCaret
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DbHolder
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.get
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.asDocument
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

@JvmName("multiCaretOf")
fun EditorEntity.getMultiCaret(): MultiCaret = multiCaret

/**
 * The editors' side of document components: once a new component entity stands in a version, the
 * host asks it for its component and commits that (its onCommit runs). Runs until cancelled.
 */
suspend fun commitDocumentComponents() {
  val committed = HashSet<Int>()
  DbHolder.current.collect { db ->
    val fresh = asOf(db) { DocumentComponentEntity.all() }.filter { committed.add(it.eid) }
    for (component in fresh) {
      if (asOf(DbHolder.current.value) { component.exists() }) ChangeScope.transact { component.asComponent(this) }.onCommit()
    }
  }
}

/**
 * Runs [body] as one command of this editor: the edits that it makes to the document form one undo
 * group with [undoGroupKey]'s attributes, and it may move the carets.
 */
fun <T> EditorEntity.edit(changeScope: ChangeScope, undoGroupKey: andel.undo.UndoGroupKey?, body: andel.editor.MutableEditor.() -> T): T {
  val editor = this
  val command = document.startCommand(changeScope, user, undoGroupKey?.toAttributes(), editor)
  val mutableEditor = object : andel.editor.MutableEditor {
    override val document = object : andel.editor.MutableDocument, andel.editor.Document by editor.document.asDocument() {
      override val entity: fleet.common.document.DocumentEntity get() = editor.document
      override val text: andel.text.Text get() = editor.document.text
      override val timestamp: Long get() = editor.document.timestamp
      override val edits: andel.editor.EditLog get() = editor.document.editLog

      override fun edit(operation: andel.operation.Operation) {
        editor.document.mutate(changeScope, fleet.util.openmap.BoundedOpenMap.empty()) { applyOperation(operation) }
      }
    }
    override val multiCaret: MultiCaret get() = editor.multiCaret

    override fun setCarets(positions: List<andel.editor.CaretPosition>) {
      val mc = editor.multiCaret
      val carets = positions.mapIndexed { i, position -> andel.editor.Caret(position, if (i == 0) mc.primaryCaretId else andel.editor.CaretId("caret$i")) }
      with(changeScope) { editor[EditorEntity.CaretsAttr] = MultiCaret(carets, mc.primaryCaretId) }
    }
  }
  try {
    return mutableEditor.body()
  } finally {
    command.close()
  }
}

@JvmName("editOf")
fun <T> edit(editor: EditorEntity, changeScope: ChangeScope, undoGroupKey: andel.undo.UndoGroupKey?, body: andel.editor.MutableEditor.() -> T): T =
  editor.edit(changeScope, undoGroupKey, body)

/** An editor's own markup: highlights and folds that belong to the editor, not to its document. */
data class EditorMarkup(
  val intervals: andel.intervals.Intervals<Long, noria.model.components.editor.MarkupData>,
  val folds: andel.intervals.Intervals<Long, andel.lines.Fold>,
)

/** How an editor lays its document out: its own markup, and the folds that its user expanded by hand. */
data class EditorLayoutEntity(override val eid: com.jetbrains.rhizomedb.EID) : com.jetbrains.rhizomedb.Entity {
  val editor: EditorEntity by EditorAttr
  val editorMarkup: EditorMarkup by EditorMarkupAttr
  /** The ids of the folds that the user removed by expanding them, each time it happens. */
  val manuallyRemovedFoldings: kotlinx.coroutines.flow.MutableSharedFlow<Set<Long>> by ManuallyRemovedFoldingsAttr

  companion object : com.jetbrains.rhizomedb.EntityType<EditorLayoutEntity>(EditorLayoutEntity::class, ::EditorLayoutEntity) {
    val EditorAttr = requiredRef<EditorEntity>("editor", com.jetbrains.rhizomedb.RefFlags.CASCADE_DELETE_BY, com.jetbrains.rhizomedb.RefFlags.UNIQUE)
    val EditorMarkupAttr = requiredTransient<EditorMarkup>("editorMarkup")
    val ManuallyRemovedFoldingsAttr = requiredTransient<kotlinx.coroutines.flow.MutableSharedFlow<Set<Long>>>("manuallyRemovedFoldings")

    /** The layout of a newly opened editor: no markup yet. */
    fun ChangeScope.newLayout(editor: EditorEntity): EditorLayoutEntity = new(EditorLayoutEntity) {
      it[EditorAttr] = editor
      it[EditorMarkupAttr] = EditorMarkup(andel.intervals.Intervals.keepingCollapsed().empty(), andel.intervals.Intervals.keepingCollapsed().empty())
      it[ManuallyRemovedFoldingsAttr] = kotlinx.coroutines.flow.MutableSharedFlow(extraBufferCapacity = 16)
    }
  }
}

val EditorEntity.layout: EditorLayoutEntity?
  get() = com.jetbrains.rhizomedb.entity(EditorLayoutEntity.EditorAttr, this)

/** The user expands the fold at [offset]: it goes from the layout, and is reported as removed by hand. False where there is none. */
fun expandFoldAt(editor: EditorEntity, offset: Long): Boolean {
  val (layout, fold) = ChangeScope.transact {
    val layout = editor.layout ?: return@transact null
    val fold = layout.editorMarkup.folds.query(offset, offset).firstOrNull() ?: return@transact null
    layout[EditorLayoutEntity.EditorMarkupAttr] = layout.editorMarkup.copy(
      folds = andel.intervals.Intervals.keepingCollapsed().fromIntervals(layout.editorMarkup.folds.asIterable().filter { it.id != fold.id }))
    layout to fold
  } ?: return false
  layout.manuallyRemovedFoldings.tryEmit(setOf(fold.id))
  return true
}
