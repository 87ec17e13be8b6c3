/*
 * Stand-in for the host's editor frontend (fleet.frontend.editor): carets of an editor, shared
 * indent settings, sagas that the editor cancels (on Escape, or on typing where asked), the
 * committing of document components, the editor's layout (folds, postlines, focus, the slices of
 * its text that it shows), new editors of a document, the memory of its last command, and edit commands.
 */
package fleet.frontend.editor

import andel.editor.DocumentComponent
import andel.editor.EditLog
import andel.editor.EditorCommandType
import andel.editor.EditorFocusPlace
import andel.editor.MultiCaret
import andel.editor.MutableDocument
import andel.editor.MutableEditor
import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.Fold
import andel.operation.Operation
import andel.text.Text
import andel.text.TextRange
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupKey
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DbHolder
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.get
import fleet.common.document.AnchorEntity
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.editors
import fleet.common.document.EditorEntity
import fleet.common.document.RangeMarkerEntity
import fleet.common.document.asDocument
import fleet.common.document.createAnchor
import fleet.common.document.editors
import fleet.common.document.createRangeMarker
import fleet.common.document.mutate
import fleet.common.document.startCommand
import fleet.common.document.timestamp
import fleet.common.settings.SettingsKey
import fleet.frontend.navigation.ViewEntity
import fleet.util.openmap.BoundedOpenMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import noria.model.components.editor.MarkupData
import noria.model.components.editor.HoverableKind
import noria.ui.components.editor.EditorHoverData
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import fleet.kernel.plugins.ContributionScope
val EditorEntity.multiCaret: MultiCaret get() = this[EditorEntity.CaretsAttr]

@Serializable
enum class EditorIndentStyle { Spaces, Tabs }

object EditorRenderingSettingsKeys {
  val fontSize = SettingsKey("editor.fontSize", 13f, kotlinx.serialization.serializer<Float>())
  val hoverTooltipDelayMs = SettingsKey("editor.hoverTooltipDelayMs", 300, Int.serializer())
  val showAutoImportWidget = SettingsKey("editor.showAutoImportWidget", true, kotlinx.serialization.serializer<Boolean>())
  val caretShape = SettingsKey("editor.caretShape", CaretShape.Bar, CaretShape.serializer())
  val showBreakpoints = SettingsKey("editor.showBreakpoints", true, Boolean.serializer())
  val showStatusBar = SettingsKey("editor.showStatusBar", false, Boolean.serializer())
}

object SharedEditorSettingsKeys {
  val tabSize = SettingsKey("editor.tabSize", 4, Int.serializer())
  val indentStyle = SettingsKey("editor.indentStyle", EditorIndentStyle.Spaces, EditorIndentStyle.serializer())
}

/** The media types whose indent an .editorconfig sets; the stand-in reads none. */
fun editorConfigDefaults(): Map<String, Int> = emptyMap()

/** A saga that the editor cancels (on Escape, or on typing where asked); deleting the entity takes it off the editor. */
data class EditorCancellableSaga(override val eid: EID) : com.jetbrains.rhizomedb.Entity {
  val editor: EditorEntity by EditorAttr
  val job: Job by JobAttr
  val cancelOnTyping: Boolean by CancelOnTypingAttr

  companion object : EntityType<EditorCancellableSaga>(EditorCancellableSaga::class, ::EditorCancellableSaga) {
    val EditorAttr = requiredRef<EditorEntity>("editor", com.jetbrains.rhizomedb.RefFlags.CASCADE_DELETE_BY)
    val JobAttr = requiredTransient<Job>("job")
    val CancelOnTypingAttr = requiredValue("cancelOnTyping", Boolean.serializer())
  }
}

typealias CancellableEditorSagaEntity = EditorCancellableSaga

object EditorSagas {
  /** Cancels the sagas of [editor]; [typing] cancels only those registered to stop on typing. */
  fun cancel(editor: EditorEntity, typing: Boolean) {
    val sagas = EditorCancellableSaga.all().filter { it.editor == editor && (!typing || it.cancelOnTyping) }
    sagas.forEach { it.job.cancel() }
    ChangeScope.transact { sagas.filter { it.exists() }.forEach { delete(it) } }
  }
}

/** Registers the calling coroutine as one that the editor cancels, until it ends or its entity is deleted. */
suspend fun registerAsEditorCancellableSaga(editor: EditorEntity, cancelOnTyping: Boolean = true): EditorCancellableSaga {
  val job = currentCoroutineContext()[Job]!!
  val saga = fleet.kernel.change {
    new(EditorCancellableSaga) {
      it[EditorCancellableSaga.EditorAttr] = editor
      it[EditorCancellableSaga.JobAttr] = job
      it[EditorCancellableSaga.CancelOnTypingAttr] = cancelOnTyping
    }
  }
  job.invokeOnCompletion { ChangeScope.transact { if (saga.exists()) delete(saga) } }
  return saga
}

@JvmName("multiCaretOf")
fun EditorEntity.getMultiCaret(): MultiCaret = multiCaret

/**
 * The editors' side of document components: the transaction that makes a new popup shows it: it asks
 * the popup for its component and commits that (its onCommit runs), in that transaction. Then each
 * transaction that edits a document or moves the carets of one of its editors commits the document's
 * components again, in that transaction. Runs until cancelled.
 */
suspend fun commitDocumentComponents() {
  val recommit: ChangeScope.() -> Unit = {
    val before = dbBefore
    val changed = DocumentEntity.all().filter { document ->
      before.exists(document.eid) &&
      (before.get(document.eid, DocumentEntity.TextAttr) != document.text ||
       document.editors.any { editor -> before.get(editor.eid, EditorEntity.CaretsAttr) != editor.multiCaret })
    }
    for (document in changed) {
      // the components that were there before the transaction; new popups are committed once they stand
      val components = before.lookup(DocumentComponentEntity.documentAttr, document.eid).mapNotNull { com.jetbrains.rhizomedb.entity(it) as? DocumentComponentEntity }
      for (component in components) if (component.exists()) component.asComponent(this).onCommit()
    }
    val fresh = DocumentComponentEntity.all().filter { it is fleet.frontend.editor.components.EditorPopupEntity && !before.exists(it.eid) }
    for (component in fresh) if (component.exists()) component.asComponent(this).onCommit()
  }
  DbHolder.commitHooks.add(recommit)
  try {
    awaitCancellation()
  } finally {
    DbHolder.commitHooks.remove(recommit)
  }
}

/** A postline: [data] drawn below the line of [anchor]. */
class Postline(val id: Long, val anchor: AnchorEntity, val data: Any)

/** An editor's own markup: highlights and folds that belong to the editor, not to its document, and its postlines. */
data class EditorMarkup(
  val intervals: andel.intervals.Intervals<Long, noria.model.components.editor.MarkupData>,
  val folds: andel.intervals.Intervals<Long, andel.lines.Fold>,
  val postlines: List<Postline> = emptyList(),
)

private val layoutIds = AtomicLong(1)

/**
 * How an editor lays its document out: its own markup (highlights, folds, postlines), where its
 * focus is, and the folds that its user expanded by hand.
 */
data class EditorLayoutEntity(override val eid: EID) : EditorComponentEntity<DocumentComponent> {
  val editorFocusPlace: EditorFocusPlace by editorFocusPlaceAttr
  val editorMarkup: EditorMarkup by EditorMarkupAttr
  /** The ids of the folds that the user removed by expanding them, each time it happens. */
  val manuallyRemovedFoldings: kotlinx.coroutines.flow.MutableSharedFlow<Set<Long>> by ManuallyRemovedFoldingsAttr

  /** Folds [range] of the text, showing [data] in its place. */
  fun addFold(changeScope: ChangeScope, range: TextRange, data: Fold): Long {
    val id = layoutIds.getAndIncrement()
    with(changeScope) {
      val markup = editorMarkup
      val fold = andel.intervals.Interval<Long, Fold>(id, range.start, range.end, data)
      this@EditorLayoutEntity[EditorMarkupAttr] =
        markup.copy(folds = andel.intervals.Intervals.keepingCollapsed().fromIntervals(markup.folds.asIterable() + fold))
    }
    return id
  }

  /** Unfolds; the focus of a removed fold goes back to the text. */
  fun removeFolds(changeScope: ChangeScope, ids: List<Long>) = with(changeScope) {
    val markup = editorMarkup
    val (removed, kept) = markup.folds.asIterable().partition { it.id in ids }
    this@EditorLayoutEntity[EditorMarkupAttr] = markup.copy(folds = andel.intervals.Intervals.keepingCollapsed().fromIntervals(kept))
    val focus = editorFocusPlace
    if (focus is EditorFocusPlace.Fold && removed.any { it.data == focus.fold }) {
      this@EditorLayoutEntity[editorFocusPlaceAttr] = EditorFocusPlace.Text
    }
  }

  /** Shows [data] below the line of [offset]. */
  fun addPostline(changeScope: ChangeScope, offset: Long, data: Any): Long {
    val id = layoutIds.getAndIncrement()
    with(changeScope) {
      val anchor = createAnchor(editor.document, offset)
      this@EditorLayoutEntity[EditorMarkupAttr] = editorMarkup.copy(postlines = editorMarkup.postlines + Postline(id, anchor, data))
    }
    return id
  }

  fun removePostlines(changeScope: ChangeScope, ids: List<Long>) = with(changeScope) {
    val (removed, kept) = editorMarkup.postlines.partition { it.id in ids }
    this@EditorLayoutEntity[EditorMarkupAttr] = editorMarkup.copy(postlines = kept)
    removed.forEach { if (it.anchor.exists()) delete(it.anchor) }
  }

  /** The ranges of whole lines that the editor shows, in their order; null: all its text. */
  val slices: List<TextRange>? get() = this[SlicesAttr]

  /** Shows only the lines of [slices]. */
  fun setSlices(changeScope: ChangeScope, slices: List<TextRange>) = with(changeScope) { this@EditorLayoutEntity[SlicesAttr] = slices }

  /** How many lines the slices show. */
  fun totalSlicesLinesCount(): Int {
    val text = editor.document.text.toString()
    return slices.orEmpty().sumOf { slice -> text.substring(slice.start.toInt(), slice.end.toInt()).count { it == '\n' } + 1 }
  }

  companion object : EntityType<EditorLayoutEntity>(EditorLayoutEntity::class, ::EditorLayoutEntity, EditorComponentEntity) {
    val editorFocusPlaceAttr = requiredTransient<EditorFocusPlace>("editorFocusPlace")
    val EditorMarkupAttr = requiredTransient<EditorMarkup>("editorMarkup")
    val ManuallyRemovedFoldingsAttr = requiredTransient<kotlinx.coroutines.flow.MutableSharedFlow<Set<Long>>>("manuallyRemovedFoldings")
    val SlicesAttr = optionalTransient<List<TextRange>>("slices")
    /** Where the editor scrolls once it is drawn; the shell draws no viewport to scroll. */
    val scrollCommandAttr = optionalTransient<andel.editor.EditorScrollKind>("scrollCommand")

    /** The layout of a newly opened editor: no markup yet, the focus in the text. */
    fun ChangeScope.newLayout(editor: EditorEntity): EditorLayoutEntity = new(EditorLayoutEntity) {
      it[EditorComponentEntity.editorAttr] = editor
      it[editorFocusPlaceAttr] = EditorFocusPlace.Text
      it[EditorMarkupAttr] = EditorMarkup(andel.intervals.Intervals.keepingCollapsed().empty(), andel.intervals.Intervals.keepingCollapsed().empty())
      it[ManuallyRemovedFoldingsAttr] = kotlinx.coroutines.flow.MutableSharedFlow(extraBufferCapacity = 16)
    }
    /** The ids of the editor's own highlights. */
    val nextId = AtomicLong(1)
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

val EditorEntity.layout: EditorLayoutEntity?
  get() = entities(EditorComponentEntity.editorAttr, this).filterIsInstance<EditorLayoutEntity>().firstOrNull()

@JvmName("layoutOf")
fun EditorEntity.getLayout(): EditorLayoutEntity? = layout

/** The view that shows the editor: the shell shows editors in no views. */
fun EditorLayoutEntity.ownerViewEntity(): ViewEntity<*>? = null

/** An editor component that hears of the editor's commands. */
interface EditorCommandListenerEntity : EditorComponentEntity<DocumentComponent> {
  companion object : Mixin<EditorCommandListenerEntity>(EditorCommandListenerEntity::class, EditorComponentEntity) {
    val editorAttr get() = EditorComponentEntity.editorAttr
  }
}

/** Remembers what the editor's last command did. */
data class LastActionTypeMemorizerEntity(override val eid: EID) : EditorCommandListenerEntity {
  val lastAction: EditorCommandType? by lastActionAttr

  companion object : EntityType<LastActionTypeMemorizerEntity>(
    LastActionTypeMemorizerEntity::class, ::LastActionTypeMemorizerEntity, EditorCommandListenerEntity
  ) {
    val lastActionAttr = optionalTransient<EditorCommandType>("lastAction")
  }
}

/** A new editor of [document] for the current user, with its layout; its carets at [carets] (none given: at the start). */
fun ChangeScope.createEditor(document: DocumentEntity, carets: List<andel.editor.CaretPosition>): EditorEntity {
  val positions = carets.ifEmpty { listOf(andel.editor.CaretPosition(0)) }
  val primary = andel.editor.CaretId("primary")
  val editor = new(EditorEntity) {
    it[EditorEntity.DocumentAttr] = document
    it[EditorEntity.UserAttr] = fleet.frontend.user.currentUser()
    it[EditorEntity.CaretsAttr] = MultiCaret(positions.mapIndexed { i, position -> andel.editor.Caret(position, if (i == 0) primary else andel.editor.CaretId("caret$i")) }, primary)
  }
  with(EditorLayoutEntity) { newLayout(editor) }
  // an editor of a local document owns it: the document goes with the editor
  (com.jetbrains.rhizomedb.entity(fleet.frontend.navigation.LocalDocumentEntity.DocumentAttr, document) as fleet.frontend.navigation.LocalDocumentEntity?)
    ?.let { it[fleet.frontend.navigation.LocalDocumentEntity.EditorAttr] = editor }
  return editor
}

/** Runs [body] as one command of the editor, its edits making one undo group under [undoGroupKey]. */
context(changeScope: ChangeScope)
fun EditorEntity.edit(undoGroupKey: UndoGroupKey, body: MutableEditor.() -> Unit) {
  edit(changeScope, undoGroupKey, body)
}

/** Runs [body] as a navigation of the editor in [changeScope]: it moves the carets, and makes no edit. */
fun EditorEntity.navigate(changeScope: ChangeScope, body: MutableEditor.() -> Unit) {
  val editorEntity = this
  body(object : MutableEditor {
    override val document: MutableDocument = object : MutableDocument, andel.editor.Document by editorEntity.document.asDocument() {
      override val entity: DocumentEntity get() = editorEntity.document
      override fun edit(operation: Operation) {}
    }
    override val multiCaret: MultiCaret get() = editorEntity.multiCaret

    override fun setCarets(positions: List<andel.editor.CaretPosition>) {
      val mc = editorEntity.multiCaret
      val carets = positions.mapIndexed { i, position -> andel.editor.Caret(position, if (i == 0) mc.primaryCaretId else andel.editor.CaretId("caret$i")) }
      with(changeScope) { editorEntity[EditorEntity.CaretsAttr] = MultiCaret(carets, mc.primaryCaretId) }
    }
  })
}

/** A change of an editor's state (carets, selections) made in one transaction. */
interface EditorMutation {
  fun mutate(changeScope: com.jetbrains.rhizomedb.ChangeScope, editor: EditorEntity)
}

/** The editor's model as the frontend's components see it. */
class EditorModel(val entity: EditorEntity) {
  /** Applies [mutation] in a transaction on the kernel; the job ends when it is applied. */
  fun mutate(mutation: EditorMutation): Job =
    kotlinx.coroutines.CoroutineScope(fleet.kernel.kernelDispatcher).launch { fleet.kernel.change { mutation.mutate(this, entity) } }
}

fun EditorEntity.asEditor(readOnly: Boolean): EditorModel = EditorModel(this)

/** The editors that the shell opens are all shared with the backend. */
val EditorEntity.isShared: Boolean get() = exists()

@JvmName("isSharedEditor")
fun EditorEntity.isShared(): Boolean = isShared

@JvmName("isSharedOf")
fun isShared(editor: EditorEntity): Boolean = editor.isShared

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

/** The editors that show each document: the shell shows every open editor. */
fun fleet.kernel.rete.Query<DocumentEntity>.getVisibleEditors(): fleet.kernel.rete.Query<EditorEntity?> =
  fleet.kernel.rete.Query { matches().flatMap { it.editors } }

/** Moves the editor's caret to [to], selecting from [from]. */
fun EditorEntity.navigate(changeScope: ChangeScope, from: Long, to: Long) {
  val mc = multiCaret
  val caret = mc.primaryCaret
  with(changeScope) {
    this@navigate[EditorEntity.CaretsAttr] = mc.copy(carets = listOf(caret.copy(position = andel.editor.CaretPosition(to, minOf(from, to), maxOf(from, to)))))
  }
}

/**
 * Told where the pointer rests in an editor (null when it leaves): the data of the markup there.
 * The handler hands the links it found to [hoveredHyperlinkUpdater].
 */
typealias EditorHoverHandler = suspend (EditorEntity, EditorHoverData?, (List<Interval<Long, MarkupData>>) -> Unit) -> Unit

fun ContributionScope.hoverHandler(handler: EditorHoverHandler) {
  contribute("hoverHandler", "", handler)
}

/** Says which kind of markup the pointer with these modifiers is after: links while the link modifier is held. */
fun ContributionScope.hyperlinkSelector(selector: (PointerKeyboardModifiers) -> HoverableKind?) {
  contribute("hyperlinkSelector", "", selector)
}

object EditorSettingsKeys {
  val showTooltipOnHover = SettingsKey("editor.showTooltipOnHover", true, Boolean.serializer())
  /** Without smart mode, the frontend's own analysis marks errors. */
  val markupWithoutSmartMode = SettingsKey("editor.markupWithoutSmartMode", true, Boolean.serializer())
}

/** Navigates to [offset]: the primary caret goes to [newCursorPosition]; [scrollKind] says how the view scrolls there (the shell has no viewport). */
fun EditorEntity.navigate(changeScope: ChangeScope, offset: Long, newCursorPosition: Long, scrollKind: andel.editor.EditorScrollKind?) =
  navigate(changeScope, newCursorPosition, newCursorPosition)

/** A widget beside the editor's analysis status that another plugin contributes (auto import). */
interface AutoImportWidget {
  @androidx.compose.runtime.Composable
  fun noria.NoriaContext.AutoImportWidget(editor: EditorEntity)

  @androidx.compose.runtime.Composable
  fun noria.NoriaContext.autoImportWidget(editor: EditorEntity) = AutoImportWidget(editor)

  @androidx.compose.runtime.Composable
  fun noria.NoriaContext.render(editor: EditorEntity) = AutoImportWidget(editor)
}

/** The auto-import widgets that plugins contributed: no plugin in the shell contributes one. */
fun autoImportWidgets(): List<AutoImportWidget> = emptyList()
/**
 * The ghost text that an editor shows: an operation that would insert it, shown but not applied
 * ([hoverable]: the pointer on it is heard); the editor draws the text after [operation] over its
 * own, with [asts] the parsed trees of the text it would make.
 */
data class SpeculativeEditsEntity(override val eid: EID) : EditorComponentEntity<DocumentComponent> {
  val operation: Operation by OperationAttr
  val hoverable: Boolean by HoverableAttr
  val asts: Set<Pair<fleet.frontend.lang.DocumentSyntaxEntity, fleet.frontend.lang.ASTContainer>> by AstsAttr

  /** The texts that it shows, each at the offset of the document where it is shown. */
  val insertions: List<Pair<Long, String>>
    get() {
      var offset = 0L
      return operation.ops.mapNotNull { op ->
        when (op) {
          is andel.operation.Op.Retain -> { offset += op.len; null }
          is andel.operation.Op.Delete -> { offset += op.text.length; null }
          is andel.operation.Op.Insert -> offset to op.text
        }
      }
    }

  companion object : EntityType<SpeculativeEditsEntity>(SpeculativeEditsEntity::class, ::SpeculativeEditsEntity, EditorComponentEntity) {
    val OperationAttr = requiredTransient<Operation>("operation")
    val HoverableAttr = requiredValue("hoverable", Boolean.serializer())
    val AstsAttr = requiredTransient<Set<Pair<fleet.frontend.lang.DocumentSyntaxEntity, fleet.frontend.lang.ASTContainer>>>("asts")
  }
}

/** Shows [operation]'s text as the ghost text of [editor], in place of the one it showed. */
fun ChangeScope.upsertSpeculativeEdit(
  operation: Operation,
  editor: EditorEntity,
  layout: EditorLayoutEntity,
  asts: Set<Pair<fleet.frontend.lang.DocumentSyntaxEntity, fleet.frontend.lang.ASTContainer>>,
  hoverable: Boolean,
) {
  val existing = entities(EditorComponentEntity.editorAttr, editor).filterIsInstance<SpeculativeEditsEntity>().firstOrNull()
  val entity = existing ?: new(SpeculativeEditsEntity) {
    it[EditorComponentEntity.editorAttr] = editor
    it[DocumentComponentEntity.documentAttr] = editor.document
  }
  entity[SpeculativeEditsEntity.OperationAttr] = operation
  entity[SpeculativeEditsEntity.HoverableAttr] = hoverable
  entity[SpeculativeEditsEntity.AstsAttr] = asts
}

/** The editor shows no ghost text any more. */
fun ChangeScope.deleteSpeculativeEditsEntity(editor: EditorEntity) {
  entities(EditorComponentEntity.editorAttr, editor).filterIsInstance<SpeculativeEditsEntity>().forEach { delete(it) }
}

/** The shape of the editor's caret. */
@Serializable
enum class CaretShape(val caretRenderer: noria.ui.components.editor.CaretRenderer) {
  Bar(noria.ui.components.editor.CaretRenderer(0.15f)), Block(noria.ui.components.editor.CaretRenderer(1f)), Underscore(noria.ui.components.editor.CaretRenderer(1f))
}

/**
 * Runs [body]; with [cancelOnEdit], an edit of the editor's document (or the editor's closing)
 * while it runs cancels it.
 */
suspend fun <T> withEditorCancellation(editor: EditorEntity, cancelOnEdit: Boolean, body: suspend kotlinx.coroutines.CoroutineScope.() -> T): T =
  kotlinx.coroutines.coroutineScope {
    if (!cancelOnEdit) return@coroutineScope body()
    val start = editor.document.timestamp
    val work = this.async { body() }
    val watcher = launch {
      DbHolder.current.first { db -> asOf(db) { !editor.exists() || editor.document.timestamp != start } }
      work.cancel()
    }
    try { work.await() } finally { watcher.cancel() }
  }
