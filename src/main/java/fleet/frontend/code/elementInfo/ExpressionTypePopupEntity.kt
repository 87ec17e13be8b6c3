/*
 * Holds an expression-type popup as a database entity: its type entries, a range marker, an
 * optional cursor entry with its index, and a completeness flag. When rendered as a document
 * component, it checks the caret on every commit and closes itself once the caret leaves the
 * popup's anchor or the selection differs from the cursor entry's range.
 */
package fleet.frontend.code.elementInfo

import andel.editor.CaretPosition
import andel.editor.DocumentComponent
import andel.editor.moveCarets
import andel.editor.primaryCaret
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.SourcePosition
import fleet.common.document.LocalRangeMarker
import fleet.common.document.createAnchor
import fleet.common.document.createRangeMarker
import fleet.common.services.singleDocumentService
import fleet.frontend.actions.actions
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.components.closeAllPopups
import fleet.frontend.editor.components.showEditorNotification
import fleet.frontend.editor.getMultiCaret
import fleet.frontend.editor.multiCaret
import fleet.frontend.editor.navigate
import fleet.frontend.editor.registerAsEditorCancellableSaga
import fleet.frontend.editorPopupRenderer
import fleet.frontend.smartMode.runOrShowDialogIfIndexing
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.code.elementInfo.ElementInfoApi
import fleet.protocol.code.elementInfo.ExpressionTypeInfo
import fleet.rpc.core.retry
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.serialization.builtins.serializer

data class ExpressionTypePopupEntity(override val eid: Int): EditorPopupEntity {
    companion object: EntityType<ExpressionTypePopupEntity>(ExpressionTypePopupEntity::class, ::ExpressionTypePopupEntity, EditorPopupEntity) {
        val infosAttr = manyRef<ExpressionTypeEntity>("infos", RefFlags.CASCADE_DELETE)
        val rangeAttr = requiredRef<LocalRangeMarker>("range", RefFlags.CASCADE_DELETE)
        val cursorAttr = optionalRef<ExpressionTypeEntity>("cursor", RefFlags.CASCADE_DELETE)
        val cursorIndexAttr = requiredValue("cursorIndex", Int.serializer())
        val completeAttr = requiredValue("complete", Boolean.serializer())
    }

    val infos: Set<ExpressionTypeEntity> by infosAttr
    val range: LocalRangeMarker by rangeAttr
    val cursor: ExpressionTypeEntity? by cursorAttr
    val cursorIndex: Int by cursorIndexAttr
    val complete: Boolean by completeAttr

    override fun asComponent(changeScope: ChangeScope): DocumentComponent {
        // Captured because inside the anonymous object `this` refers to the component, not the
        // entity.
        val popup = this
        return object : DocumentComponent {
            // The popup stays open only while the caret is at its anchor and the selection matches the current expression
            override fun onCommit() {
                // With no cursor entry the right side is null, so the popup survives only while
                // the primary caret has no selection.
                if (popup.anchor.offset == editor.getMultiCaret().primaryCaret.position.offset &&
                    editor.getMultiCaret().primaryCaret.selection.takeUnless { it.isEmpty() } == cursor?.range?.range) return
                popup.close(changeScope)
            }
        }
    }

    override fun toString(): String = "ExpressionTypePopupEntity(eid=$eid)"
}

/*
 * Implements the show-expression-type action by registering its actions and popup renderer. On
 * each run it either creates a popup at the primary caret and fills it from the element info
 * service, or, if a filled popup already exists, moves the popup's cursor to the next wider
 * expression. Popup state (infos, cursor, cursor index, complete flag) is only written inside
 * change blocks.
 */
internal fun ContributionScope.elementInfoExtensions() {
  actions(expressionTypeActions)
  editorPopupRenderer(ExpressionTypePopupEntity, expressionTypePopupRenderer)
}

/**
 * Stores the chosen entity and its index on the popup. It then moves the primary caret so the
 * selection covers that entity's range, while the caret offset stays at the popup anchor.
 */
internal fun ChangeScope.setCurrentType(popup: ExpressionTypePopupEntity, entity: ExpressionTypeEntity, index: Int) {
  popup[ExpressionTypePopupEntity.cursorAttr] = entity
  popup[ExpressionTypePopupEntity.cursorIndexAttr] = index
  popup.editor.navigate(this) {
    val range = entity.range.range
    moveCarets(listOf(primaryCaret.move(CaretPosition(popup.anchor.offset, range.start, range.end))))
  }
}

internal suspend fun performShowExpressionType(editor: EditorEntity) {
  val cancellableSaga = registerAsEditorCancellableSaga(editor)
  // An existing popup is reused only when it already has infos, and require fails if the editor
  // has more than one. Otherwise all popups are closed and a fresh popup is created.
  val popup = change {
    entities(EditorComponentEntity.editorAttr, editor)
      .filterIsInstance<ExpressionTypePopupEntity>()
      .also { require(it.size <= 1) { "Collection contains more than one matching element: ${it[0]}, ${it[1]}" } }
      .singleOrNull()
      ?.takeIf { it.infos.isNotEmpty() }
    ?: run {
      closeAllPopups(editor)
      val caret = editor.multiCaret.primaryCaret
      val offset = editor.multiCaret.primaryCaret.position.offset
      // A new popup starts incomplete with cursor index 0. Its range marker covers the current
      // selection and its anchor sits at the caret offset.
      new(ExpressionTypePopupEntity) {
        it[ExpressionTypePopupEntity.rangeAttr] = createRangeMarker(editor.document, caret.position.selectionStart, caret.position.selectionEnd)
        it[EditorPopupEntity.anchorAttr] = createAnchor(editor.document, offset)
        it[ExpressionTypePopupEntity.completeAttr] = false
        it[EditorComponentEntity.editorAttr] = editor
        it[DocumentComponentEntity.documentAttr] = editor.document
        it[ExpressionTypePopupEntity.cursorIndexAttr] = 0
      }
    }
  }

  if (popup.infos.isEmpty()) {
    val elementInfoProxy = singleDocumentService(ElementInfoApi, editor)?.api
                           ?: run {
                             change {
                               showEditorNotification(editor, popup.anchor.offset, null,
                                                      "Expression type info is not available")
                             }
                             return
                           }
    val elementInfoRequest =
      retry {
        runOrShowDialogIfIndexing("Expression type", incomingExpressionTypeAction(elementInfoProxy, editor, popup))
      } ?: return
    val infosReceived = Ref.BooleanRef()
    elementInfoRequest.collect {
      change {
        expressionTypeUpdate(popup, editor, it, infosReceived, cancellableSaga)
      }
    }

    // Once the stream ends, the popup is marked complete if it still exists. If no infos arrived,
    // it is closed and an "Unknown type" notification is shown instead.
    change {
      if (exists(popup)) {
        popup[ExpressionTypePopupEntity.completeAttr] = true
        if (popup.infos.isEmpty()) {
          showEditorNotification(editor, popup.anchor.offset, null, "Unknown type")
          popup.close(this)
        }
      }
    }
  }
  else {
    // Cycle to the next wider expression, ordered by range length
    val sorted = popup.infos.sortedBy { it.range.range.length }
    // With three infos and the cursor at sorted index 2, (2+1)%3 wraps to 0, the narrowest one. A
    // cursor missing from the list gives indexOf -1, so the index becomes 0.
    val index = (sorted.indexOf(popup.cursor) + 1) % sorted.size
    val info = sorted[index]
    change {
      // The list was sorted outside a change block, so both entities are checked for existence
      // before the caret moves.
      if (exists(popup) && exists(info)) {
        setCurrentType(popup, info, index)
      }
    }
  }
}

/** The request to the element info service: the types of the expressions at the popup's anchor and range, the narrowest first. */
internal fun incomingExpressionTypeAction(api: ElementInfoApi, editor: EditorEntity, popup: ExpressionTypePopupEntity): suspend () -> Flow<ExpressionTypeInfo> {
  // a popup closed already (the caret left it) asks for nothing
  if (!popup.exists()) return { emptyFlow() }
  val position = SourcePosition(editor.document, popup.anchor.offset)
  val selection = popup.range.range
  return { api.expressionTypes(position, selection) }
}
