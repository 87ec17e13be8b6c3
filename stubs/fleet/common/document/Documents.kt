/*
 * Stand-in for the host's documents and editors (fleet.common.document): a document entity holds
 * its text, version and edit log; editors hold carets; mutations run inside commands whose edits
 * form one undo group per editor.
 */
package fleet.common.document

import andel.editor.Caret
import andel.editor.CaretPosition
import andel.editor.Document
import andel.editor.DocumentSnapshot
import andel.editor.EditLog
import andel.editor.MultiCaret
import andel.operation.CapturedOperation
import andel.operation.Operation
import andel.operation.Sticky
import andel.operation.compose
import andel.operation.transform
import andel.operation.transformOnto
import andel.text.Text
import andel.text.TextRange
import andel.undo.CustomIndexedValue
import andel.undo.DocumentUndoGroup
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import fleet.api.DocumentLocation
import fleet.api.FileDescriptor
import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.VersionedOperation
import fleet.common.language.MediaType
import fleet.common.user.UserEntity
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.layout
import fleet.frontend.editor.multiCaret
import fleet.frontend.lang.asts
import fleet.util.openmap.BoundedOpenMap
import kotlinx.serialization.builtins.serializer
import noria.model.DataKey

/** One undone or redone step: the edit and where the carets stood before it. */
data class UndoGroup(val operation: Operation, val caretsBefore: MultiCaret?, val key: UndoGroupAttributes?, val reference: UndoGroupReference? = null)

data class DocumentEntity(override val eid: EID) : Entity {
  val text: Text by TextAttr
  val editLog: EditLog by EditLogAttr
  val writable: Boolean by WritableAttr
  val uid: String by UidAttr
  val file: FileDescriptor by FileAttr
  val undoStack: List<UndoGroup> by UndoAttr
  val redoStack: List<UndoGroup> by RedoAttr

  /** The parsed trees of the document. */
  val astContainers: List<fleet.frontend.lang.ASTContainer>? get() = asts

  /** What the language plugins hand in to find frontend errors in the document's trees, for its language. */
  val markupDataProviders: List<(fleet.ast.SyntaxNode) -> fleet.frontend.lang.FrontendMarkupData?>
    get() = getLanguageId()?.let { fleet.frontend.lang.FrontendMarkupProviders.byLanguage[it.id] }.orEmpty()

  companion object : EntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity) {
    val TextAttr = requiredTransient<Text>("text")
    val TimestampAttr = requiredTransient<Long>("timestamp")
    val EditLogAttr = requiredTransient<EditLog>("editLog")
    val WritableAttr = requiredValue("writable", Boolean.serializer())
    val UidAttr = requiredValue("uid", String.serializer(), com.jetbrains.rhizomedb.Indexing.UNIQUE)
    val FileAttr = requiredTransient<FileDescriptor>("file")
    val UndoAttr = requiredTransient<List<UndoGroup>>("undo")
    val RedoAttr = requiredTransient<List<UndoGroup>>("redo")
    val UndoLogAttr = optionalTransient<List<CustomIndexedValue<UndoGroupReference, DocumentUndoGroup>>>("undoLog")

    fun ChangeScope.newDocument(file: FileDescriptor, text: String, writable: Boolean = true): DocumentEntity =
      new(DocumentEntity) {
        it[TextAttr] = Text(text); it[TimestampAttr] = 0L; it[EditLogAttr] = EditLog(emptyList())
        it[WritableAttr] = writable; it[UidAttr] = file.path; it[FileAttr] = file
        it[UndoAttr] = emptyList(); it[RedoAttr] = emptyList()
      }
  }
}

data class EditorEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by DocumentAttr

  /** Sets a view option of the editor (whether the problems view offers analysis options, ...): the shell's editor has none to show. */
  fun updateTyped(update: EditorViewUpdate) {}
  val user: UserEntity by UserAttr

  /** Whether the editor shows a completion popup: a popup of the "completion" kind. */
  val completionPopupShown: Boolean
    get() = entities(fleet.frontend.editor.EditorComponentEntity.editorAttr, this)
      .any { it is fleet.frontend.editor.components.EditorPopupEntity && it.popupKey == "completion" }

  companion object : EntityType<EditorEntity>(EditorEntity::class, ::EditorEntity) {
    val DocumentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    val UserAttr = requiredRef<UserEntity>("user")
    val CaretsAttr = requiredTransient<MultiCaret>("carets")

    /** The data key under which the focused editor stands in an action's context. */
    val TYPE: DataKey<EditorEntity> = noria.model.FocusDataKey<EditorEntity, EditorEntity>("editorEntity")
  }
}

/** The file a document was opened from. */
data class DocumentFileEntity(override val eid: EID) : Entity {
  val fileAddress: FileDescriptor by FileAddressAttr
  val document: DocumentEntity? by DocumentAttr

  companion object : EntityType<DocumentFileEntity>(DocumentFileEntity::class, ::DocumentFileEntity) {
    val FileAddressAttr = requiredTransient<FileDescriptor>("fileAddress", com.jetbrains.rhizomedb.Indexing.UNIQUE)
    val DocumentAttr = optionalRef<DocumentEntity>("document")
  }
}

val DocumentEntity.timestamp: Long get() = this[DocumentEntity.TimestampAttr]

/** An offset of a document that moves with its edits; [sticky] says where it goes at an insert on it. */
data class AnchorEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by DocumentAttr
  val offset: Long by OffsetAttr
  val sticky: Sticky by StickyAttr

  companion object : EntityType<AnchorEntity>(AnchorEntity::class, ::AnchorEntity) {
    val DocumentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    val OffsetAttr = requiredTransient<Long>("offset")
    val StickyAttr = requiredTransient<Sticky>("sticky")
  }
}

fun ChangeScope.createAnchor(document: DocumentEntity, offset: Long, sticky: Sticky = Sticky.LEFT, stickiness: Sticky = sticky): AnchorEntity =
  new(AnchorEntity) { it[AnchorEntity.DocumentAttr] = document; it[AnchorEntity.OffsetAttr] = offset; it[AnchorEntity.StickyAttr] = stickiness }

@JvmName("createAnchorIn")
fun createAnchor(changeScope: ChangeScope, document: DocumentEntity, offset: Long, sticky: Sticky = Sticky.LEFT): AnchorEntity =
  changeScope.createAnchor(document, offset, sticky)

/** A range of a document that moves with its edits. */
data class RangeMarkerEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by DocumentAttr
  val range: TextRange by RangeAttr
  val start: Long get() = range.start
  val end: Long get() = range.end
  val textRange: TextRange get() = range

  companion object : EntityType<RangeMarkerEntity>(RangeMarkerEntity::class, ::RangeMarkerEntity) {
    val DocumentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    val RangeAttr = requiredTransient<TextRange>("range")
    /** A greedy marker takes in what is inserted at its ends, as when its text is replaced. */
    val GreedyAttr = optionalTransient<Boolean>("greedy")
  }
}

fun ChangeScope.createRangeMarker(document: DocumentEntity, range: TextRange, greedy: Boolean = false): RangeMarkerEntity =
  new(RangeMarkerEntity) { it[RangeMarkerEntity.DocumentAttr] = document; it[RangeMarkerEntity.RangeAttr] = range; if (greedy) it[RangeMarkerEntity.GreedyAttr] = true }

/**
 * A marker of [startOffset]..[endOffset]; a [persistent] one would outlive a reload of the document,
 * which the stand-in never makes. By default it takes in what is typed at its ends.
 */
fun ChangeScope.createRangeMarker(document: DocumentEntity, startOffset: Long, endOffset: Long, persistent: Boolean, greedy: Boolean = true): RangeMarkerEntity =
  createRangeMarker(document, TextRange(startOffset, endOffset), greedy)

fun DocumentEntity.asDocument(): Document = DocumentSnapshot(text, timestamp, editLog)

val DocumentEntity.editors: List<EditorEntity>
  get() = entities(EditorEntity.DocumentAttr, this).filterIsInstance<EditorEntity>()

@JvmName("editorsOf")
fun DocumentEntity.getEditors(): List<EditorEntity> = editors

val DocumentEntity.location: DocumentLocation get() = file
fun DocumentEntity.location(): DocumentLocation = file
val DocumentEntity.locationFileAddress: fleet.api.FileAddress get() = fleet.api.FileAddress.of(file.path)
@JvmName("fileAddressOf")
fun DocumentEntity.getLocationFileAddress(): FileDescriptor = file
@JvmName("fileAddressOfDocument")
fun getLocationFileAddress(document: DocumentEntity): FileDescriptor = document.file

val DocumentEntity.documentFile: DocumentFileEntity?
  get() = entity(DocumentFileEntity.DocumentAttr, this) as DocumentFileEntity?

fun DocumentEntity.getDocumentFileEntity(): DocumentFileEntity? = documentFile

private val languagesByExtension = mapOf("kt" to "kotlin", "kts" to "kotlin", "java" to "java", "txt" to "text")

/** The language of the file, by its extension. */
@JvmName("languageIdOf")
fun DocumentEntity.getLanguageId(): LanguageId? =
  languagesByExtension[file.path.substringAfterLast('.', "")]?.let(::LanguageId)

val DocumentEntity.languageId: LanguageId? get() = getLanguageId()

val DocumentEntity.mediaType: MediaType? @JvmName("mediaTypeOf") get() = getMediaType()

fun DocumentEntity.getEditLog(): EditLog = editLog

/** The edit log, for callers that import it as a top-level property (the member answers). */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val DocumentEntity.editLog: EditLog @JvmName("editLogProperty") get() = this.editLog

@JvmName("editLogOf")
fun getEditLog(document: DocumentEntity): EditLog = document.editLog



fun DocumentEntity.getMediaType(): MediaType? = getLanguageId()?.let { MediaType("text/${it.id}") }

fun VersionedOperation.captureOperation(document: Document): CapturedOperation =
  CapturedOperation(DocumentSnapshot(document.text, timestamp, document.edits), operation)

/** An open command: the edits made while it is open form one undo group of its editor. */
class DocumentCommand internal constructor(
  private val scope: ChangeScope,
  val document: DocumentEntity,
  val bag: UndoGroupAttributes?,
  val anchor: EditorEntity?,
) {
  private val caretsBefore = anchor?.multiCaret
  internal var operation: Operation = Operation.empty()

  fun close() {
    openCommands.remove(this)
    (bag?.key as? RenameEndUndoGroupKey)?.let { key -> return mergeUndoGroups(key) }
    if (operation.isEmpty) return
    with(scope) {
      val reference = scope.logUndoGroup(document, bag)
      val last = document.undoStack.lastOrNull()
      val mergeKey = bag?.map?.get(UndoGroupAttributes.mergeKey)
      if (last != null && mergeKey != null && last.key?.map?.get(UndoGroupAttributes.mergeKey) == mergeKey) {
        // a group with the last group's merge key joins it: one undo step takes both back
        document[DocumentEntity.UndoAttr] = document.undoStack.dropLast(1) + UndoGroup(last.operation.compose(operation), last.caretsBefore, last.key, reference)
        document[DocumentEntity.RedoAttr] = emptyList()
        return
      }
      document[DocumentEntity.UndoAttr] = document.undoStack + UndoGroup(operation, caretsBefore, bag, reference)
      document[DocumentEntity.RedoAttr] = emptyList()
    }
  }

  /** The session's groups, the last ones of the document, become one group with this command's edits. */
  private fun mergeUndoGroups(key: RenameEndUndoGroupKey) {
    val stack = document.undoStack
    val items = key.undoItems
    if (items.isEmpty() || stack.takeLast(items.size) != items) return
    val merged = UndoGroup(items.map { it.operation }.plus(operation).reduce { a, b -> a.compose(b) }, items.first().caretsBefore, bag)
    with(scope) { document[DocumentEntity.UndoAttr] = stack.dropLast(items.size) + merged }
  }

  companion object {
    internal val openCommands = mutableListOf<DocumentCommand>()
  }
}

private fun refactoringSessionOf(group: UndoGroup?): String? = when (val key = group?.key?.key) {
  is RefactoringUndoGroupKey -> key.sessionId
  is RenameEndUndoGroupKey -> key.sessionId
  else -> null
}

fun DocumentEntity.startCommand(
  changeScope: ChangeScope,
  user: UserEntity? = null,
  bag: UndoGroupAttributes? = null,
  anchor: EditorEntity? = null,
  javaClass: Class<*>? = null,
): DocumentCommand = DocumentCommand(changeScope, this, bag, anchor).also { DocumentCommand.openCommands.add(it) }

class DocumentMutator internal constructor(private val scope: ChangeScope, private val document: DocumentEntity) {
  /** Applies the diff, moved onto the current version if it was made against an older one. */
  internal fun applyVersioned(diff: VersionedOperation): Boolean {
    val base = diff.timestamp
    if (base > document.timestamp) return false
    return applyOperation(diff.operation.transform(document.editLog.since(base)))
  }

  fun applyOperation(op: Operation): Boolean {
    val newText = runCatching { op.apply(document.text.toString()) }.getOrElse { return false }
    with(scope) {
      document[DocumentEntity.TextAttr] = Text(newText)
      document[DocumentEntity.EditLogAttr] = EditLog(document.editLog.operations + op)
      document[DocumentEntity.TimestampAttr] = document.timestamp + 1
      for (editor in document.editors) {
        val mc = editor.multiCaret
        editor[EditorEntity.CaretsAttr] = mc.copy(carets = mc.carets.map { it.transformOnto(op) })
        editor.layout?.let { layout ->
          val markup = layout.editorMarkup
          layout[EditorLayoutEntity.EditorMarkupAttr] = markup.copy(intervals = markup.intervals.transformOnto(op), folds = markup.folds.transformOnto(op))
        }
      }
      for (anchor in entities(AnchorEntity.DocumentAttr, document)) {
        anchor[AnchorEntity.OffsetAttr] = transformOnto(anchor.offset, op, anchor.sticky)
      }
      for (marker in entities(RangeMarkerEntity.DocumentAttr, document)) {
        marker[RangeMarkerEntity.RangeAttr] =
          if (marker[RangeMarkerEntity.GreedyAttr] == true) TextRange(transformOnto(marker.start, op, Sticky.LEFT), transformOnto(marker.end, op, Sticky.RIGHT))
          else marker.range.transformOnto(op, Sticky.RIGHT)
      }
      for (markup in entities(DocumentComponentEntity.documentAttr, document).filterIsInstance<DocumentMarkupEntity>()) {
        markup.intervals?.let { markup[DocumentMarkupEntity.intervalsAttr] = it.transformOnto(op) }
        markup.inlays?.let { markup[DocumentMarkupEntity.inlaysAttr] = it.transformOnto(op) }
      }
    }
    DocumentCommand.openCommands.filter { it.document == document }.forEach { it.operation = it.operation.compose(op) }
    return true
  }
}



fun Caret.transformOnto(op: Operation): Caret = copy(position = CaretPosition(
  transformOnto(position.offset, op, Sticky.RIGHT),
  transformOnto(position.selectionStart, op, Sticky.RIGHT),
  transformOnto(position.selectionEnd, op, Sticky.RIGHT)))

fun DocumentMutator.applyDiff(diff: VersionedOperation): Boolean = applyVersioned(diff)

fun DocumentEntity.mutate(changeScope: ChangeScope, meta: BoundedOpenMap<Nothing, Any?>, body: DocumentMutator.() -> Boolean): Boolean =
  DocumentMutator(changeScope, this).body()

/**
 * Undoes (or redoes) the last group of the document, putting the carets back where they were. A
 * refactoring's group is undone in the other documents too.
 */
fun ChangeScope.undo(document: DocumentEntity, redo: Boolean = false, otherDocuments: Boolean = true): Boolean {
  val from = if (redo) document.redoStack else document.undoStack
  val group = from.lastOrNull() ?: return false
  val session = refactoringSessionOf(group)
  if (session != null && otherDocuments) {
    for (other in DocumentEntity.all().filter { it != document }) {
      if (refactoringSessionOf((if (redo) other.redoStack else other.undoStack).lastOrNull()) == session) undo(other, redo, false)
    }
  }
  val inverse = group.operation.invert()
  val caretsAfter = document.editors.firstOrNull()?.multiCaret
  DocumentMutator(this, document).applyOperation(inverse)
  if (!redo) group.caretsBefore?.let { mc -> document.editors.firstOrNull()?.let { it[EditorEntity.CaretsAttr] = mc } }
  val undone = group.reference?.let { listOf(it) } ?: emptyList()
  val reference = logUndoGroup(document, (group.key ?: UndoGroupAttributes(emptyMap())).with(UndoGroupAttributes.undo, undone))
  val back = UndoGroup(inverse, caretsAfter, group.key, reference)
  document[DocumentEntity.UndoAttr] = if (redo) document.undoStack + back else document.undoStack.dropLast(1)
  document[DocumentEntity.RedoAttr] = if (redo) document.redoStack.dropLast(1) else document.redoStack + back
  return true
}

/** Adds a group with [attributes] to the document's undo log. */
internal fun ChangeScope.logUndoGroup(document: DocumentEntity, attributes: UndoGroupAttributes?): UndoGroupReference {
  val log = document[DocumentEntity.UndoLogAttr] ?: emptyList()
  val reference = UndoGroupReference(log.size.toLong())
  document[DocumentEntity.UndoLogAttr] = log + CustomIndexedValue(reference, DocumentUndoGroup(attributes ?: UndoGroupAttributes(emptyMap())))
  return reference
}

/** A view option of an editor that [EditorEntity.updateTyped] sets. */
data class EditorViewUpdate(val name: String, val value: Any)

