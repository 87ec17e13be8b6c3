/*
 * Adds one received expression type to a popup as a new entity holding a range marker and its
 * presentation. The first call that finds the shared flag unset also deletes the cancellable saga
 * and makes that type current at index 0. Later calls sharing the flag only append.
 */
package fleet.frontend.code.elementInfo

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.common.document.EditorEntity
import fleet.common.document.createRangeMarker
import fleet.frontend.editor.CancellableEditorSagaEntity
import fleet.protocol.code.elementInfo.ExpressionTypeInfo
import kotlin.jvm.internal.Ref

internal class ShowExpressionTypeChange(
  private val popup: ExpressionTypePopupEntity,
  private val editor: EditorEntity,
  private val typeInfo: ExpressionTypeInfo,
  private val incomingReceived: Ref.BooleanRef,
  private val cancellableSaga: CancellableEditorSagaEntity,
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    with(change) {
      // A popup removed before this result arrives gets nothing, so no marker or entity is
      // created.
      if (!popup.exists()) return
      // Create type information entity
      val expressionRange = createRangeMarker(editor.document, typeInfo.range.start, typeInfo.range.end)
      val type = new(ExpressionTypeEntity) {
        it[ExpressionTypeEntity.rangeAttr] = expressionRange
        it[ExpressionTypeEntity.presentationAttr] = typeInfo.typePresentation
      }
      add(popup, ExpressionTypePopupEntity.infosAttr, type)
      // Only the first received type cancels the saga and becomes the current one
      if (!incomingReceived.element) {
        incomingReceived.element = true
        delete(cancellableSaga)
        // set type information
        setCurrentType(popup, type, 0)
      }
    }
  }
}

/**
 * Builds and applies the change at once in this scope; every result of one request must share the
 * same incomingReceived ref so that only the first result becomes current.
 */
internal fun ChangeScope.expressionTypeUpdate(popup: ExpressionTypePopupEntity, editor: EditorEntity, typeInfo: ExpressionTypeInfo,
                                              incomingReceived: Ref.BooleanRef, cancellableSaga: CancellableEditorSagaEntity) =
  ShowExpressionTypeChange(popup, editor, typeInfo, incomingReceived, cancellableSaga)(this)
