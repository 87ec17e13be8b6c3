/*
 * Starting a rename session on the name at the caret, and the user's verdict on it. The session
 * puts an input fold over the name, which takes the keyboard; in auto-rename mode the text typed
 * over the name moves into the input and the name is put back.
 */
package fleet.frontend.code.rename

import andel.editor.CaretPosition
import andel.editor.EditorFocusPlace
import andel.editor.replaceRange
import andel.editor.setCarets
import andel.operation.CapturedTextRange
import andel.operation.Sticky
import andel.operation.captureTextRange
import andel.operation.transformOnto
import andel.text.TextRange
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.common.document.EditorEntity
import fleet.common.document.RefactoringUndoGroupKey
import fleet.common.document.UndoGroup
import fleet.common.document.asDocument
import fleet.common.document.createAnchor
import fleet.common.document.createRangeMarker
import fleet.common.services.documentServices
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.components.EditorInputFoldEntity
import fleet.frontend.editor.edit
import fleet.frontend.editor.layout
import fleet.frontend.editor.multiCaret
import fleet.frontend.lang.idChecker.idChecker
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.user.currentUser
import fleet.kernel.change
import fleet.protocol.code.rename.RenameApi
import noria.ui.components.createTextInputData
import java.util.concurrent.atomic.AtomicLong

private val sessionIds = AtomicLong(1)

/** The range of the identifier that the editor's primary caret is in or at the end of. */
internal fun leafRangeAt(editor: EditorEntity): TextRange? {
  val text = editor.document.text.toString()
  val caret = editor.multiCaret.primaryCaret.offset.toInt()
  fun isIdChar(c: Char) = c.isLetterOrDigit() || c == '_'
  var start = caret
  while (start > 0 && isIdChar(text[start - 1])) start--
  var end = caret
  while (end < text.length && isIdChar(text[end])) end++
  return TextRange(start, end).takeIf { editor.document.idChecker.isId(text.substring(start, end)) }
}

/** The editor has a name at the caret, a rename service, and no session running. */
internal fun renameCanBeStarted(editor: EditorEntity): Boolean =
  editor.layout != null &&
  RenameNewSessionEntity.all().none { it.initialEditor == editor } &&
  leafRangeAt(editor) != null &&
  documentServices(RenameApi, editor).isNotEmpty()

/**
 * Starts a session on the name at the caret. [selectAll] is a rename the user asked for; one
 * [autoStartedByType] takes the name as it was before the text just typed.
 */
suspend fun startRenameIfAvailable(editorEntity: EditorEntity, selectAll: Boolean, autoStartedByType: Boolean = false) {
  change {
    val range = leafRangeAt(editorEntity) ?: return@change
    var initialLeafText: String? = null
    var initialLeafRange: CapturedTextRange? = null
    if (autoStartedByType) {
      val document = editorEntity.document
      val typing = document.editLog.operations.lastOrNull()?.invert() ?: return@change
      val before = range.transformOnto(typing, Sticky.LEFT)
      val name = typing.apply(document.text.toString()).substring(before.start.toInt(), before.end.toInt())
      if (!document.idChecker.isId(name)) return@change
      initialLeafText = name
      initialLeafRange = document.asDocument().captureTextRange(range)
    }
    StartRenameAction(editorEntity, selectAll, autoStartedByType, false, initialLeafText, initialLeafRange)(this)
  }
}

/**
 * Creates the session on [initialLeafRange] (else the name at the caret), whose name is
 * [initialLeafText] (else the text there), with the main input fold over the name. A session
 * invoked on the symbol's usages preselects the name where the settings say so.
 */
internal fun startRenameSession(
  change: ChangeScope,
  editor: EditorEntity,
  invokeOnUsages: Boolean,
  autoRenameOnTypingMode: Boolean,
  isDependentRename: Boolean,
  initialLeafText: CharSequence?,
  initialLeafRange: CapturedTextRange?,
) = with(change) {
  val document = editor.document
  val layout = editor.layout ?: return
  val range = initialLeafRange?.rebase(document.asDocument()) ?: leafRangeAt(editor) ?: return
  val typed = document.text.toString().substring(range.start.toInt(), range.end.toInt())
  val name = initialLeafText?.toString() ?: typed
  val caretInName = (editor.multiCaret.primaryCaret.offset - range.start).coerceIn(0, typed.length.toLong())
  val sessionId = "rename-${sessionIds.getAndIncrement()}"
  if (name != typed) editor.edit(RefactoringUndoGroupKey(sessionId, "Start auto rename")) { this.document.replaceRange(range, name) }
  val leaf = TextRange(range.start, range.start + name.length)
  val session = new(RenameNewSessionEntity) {
    it[RenameNewSessionEntity.stateAttr] = RenameSessionState.TARGET_SEARCH
    it[RenameNewSessionEntity.sessionIdAttr] = sessionId
    it[RenameNewSessionEntity.initiatorAttr] = currentUser()
    it[RenameNewSessionEntity.initialEditorAttr] = editor
    it[RenameNewSessionEntity.leafRangeMarkerAttr] = createRangeMarker(document, leaf, greedy = true)
    it[RenameNewSessionEntity.autoRenameOnTypingModeAttr] = autoRenameOnTypingMode
    it[RenameNewSessionEntity.initialLeafTextAttr] = name
    it[RenameNewSessionEntity.dependentRenameAttr] = isDependentRename
  }
  new(RenameFinishText) { it[RenameFinishText.sessionAttr] = session }
  val selection =
    if (invokeOnUsages && queryFrontendSettings(RenameSettingKeys.selectOnRename)) TextRange(0, typed.length)
    else TextRange(caretInName, caretInName)
  val input = new(RenameInputTextEntity) {
    it[RenameInputTextEntity.sessionAttr] = session
    it[RenameInputTextEntity.valueAttr] = createTextInputData(typed, selection)
  }
  val foldEntity = new(RenameInputFoldEntity) {
    it[EditorComponentEntity.editorAttr] = editor
    it[RenameInputFoldEntity.AnchorAttr] = createAnchor(document, leaf.start)
    it[RenameInputFoldEntity.sessionAttr] = session
    it[RenameInputFoldEntity.InputAttr] = input
  }
  val fold = RenameInputFold(foldEntity)
  val foldId = layout.addFold(this, leaf, fold)
  set(foldEntity, EditorInputFoldEntity.foldIdAttr, foldId)
  set(session, RenameNewSessionEntity.mainFoldIdAttr, foldId)
  // the caret stays at the fold, whose input takes the keyboard
  editor.edit(RefactoringUndoGroupKey(sessionId, "Caret to the input")) { setCarets(listOf(CaretPosition(leaf.start))) }
  set(layout, EditorLayoutEntity.editorFocusPlaceAttr, EditorFocusPlace.Fold(fold))
}

/** The input of the session's folds. */
internal fun getFoldInput(session: RenameNewSessionEntity): RenameInputTextEntity? =
  entity(RenameInputTextEntity.sessionAttr, session)

/** The range of the name under the session's main fold. */
internal fun mainFoldRange(session: RenameNewSessionEntity): TextRange = session.leafRangeMarker.textRange

/** The undo groups of the editor's document that the session made. */
internal fun collectUndoItems(editor: EditorEntity, sessionId: String): List<UndoGroup> =
  editor.document.undoStack.filter { (it.key?.key as? RefactoringUndoGroupKey)?.sessionId == sessionId }

/** The user confirms the new name. */
fun ChangeScope.confirmRename(session: RenameNewSessionEntity) {
  set(session, RenameNewSessionEntity.verdictAttr, RenameSessionUserVerdict.CONFIRM)
}

/** The user cancels: a rename that the user asked for leaves the name as it was. */
fun ChangeScope.cancelRename(session: RenameNewSessionEntity) {
  if (!session.autoRenameOnTypingMode) {
    getFoldInput(session)?.let { input ->
      set(input, RenameInputTextEntity.valueAttr, input.value.copy(content = session.initialLeafText ?: "", selection = TextRange(0, 0)))
    }
  }
  set(session, RenameNewSessionEntity.verdictAttr, RenameSessionUserVerdict.CANCEL)
}
