/*
 * The dynamic parts of the extract variable, extract method and inline actions, and the work they
 * start. Each applies in a writable document; its callback runs the refactoring bound to the
 * editor. The backend (ExtractApi) finds the expressions around the caret and makes the edits;
 * the user picks the expression and the name in chooser popups.
 */
package fleet.frontend.code.extract

import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.exists
import fleet.common.document.EditorEntity
import fleet.common.document.SourcePosition
import fleet.common.document.SymbolLocation
import fleet.common.document.createAnchor
import fleet.common.services.documentServices
import fleet.frontend.code.daemon.ui.runQuickFixActions
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.multiCaret
import fleet.frontend.notifications.NotificationCategory
import fleet.frontend.notifications.NotificationCategoryId
import fleet.frontend.notifications.NotificationIcon
import fleet.frontend.notifications.showNotification
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.kernel.waitFor
import fleet.protocol.code.extract.ExtractApi
import fleet.protocol.code.extract.ExtractResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import noria.model.PresenterScope
import noria.model.Requirement

internal fun extractVariableDynamic(editorEntity: Requirement<EditorEntity>, pluginScope: PluginScope): PresenterScope.() -> Unit = {
  val editor = getValue(editorEntity)
  if (editor.document.writable) {
    callback { saga(coroutineScope, editor) { extractVariable(editor, pluginScope) } }
  }
}

internal fun extractFunctionDynamic(editorEntity: Requirement<EditorEntity>, pluginScope: PluginScope): PresenterScope.() -> Unit = {
  val editor = getValue(editorEntity)
  if (editor.document.writable) {
    callback { saga(coroutineScope, editor) { extractFunction(editor, pluginScope) } }
  }
}

internal fun inlineDynamic(editorEntity: Requirement<EditorEntity>, pluginScope: PluginScope): PresenterScope.() -> Unit = {
  val editor = getValue(editorEntity)
  if (editor.document.writable) {
    callback { saga(coroutineScope, editor) { inline(editor, pluginScope) } }
  }
}

private suspend fun extractVariable(editor: EditorEntity, pluginScope: PluginScope) {
  val service = documentServices(ExtractApi, editor).firstOrNull()?.api
  val expressions = service?.getExpressions(SourcePosition(editor.document, editor.multiCaret.primaryCaret.offset)).orEmpty()
  if (service == null || expressions.isEmpty()) {
    createErrorHint(editor, "Extract Variable is not available")
    return
  }
  val expression = expressions.singleOrNull()
                   ?: choose(ExpressionChooserPopupEntity, editor, expressions, "Expressions", showAsList = true)
                   ?: return
  val names = service.suggestNames(expression)
  val name = choose(StringChooserPopupEntity, editor, names, "Name", showAsList = false) {
    it[StringChooserPopupEntity.ResponseToExpressionAttr] = names.associateWith { listOf(expression) }
  } ?: return
  applyResponse(service.extractVariable(expression, name), editor, pluginScope, "Extract Variable")
}

private suspend fun extractFunction(editor: EditorEntity, pluginScope: PluginScope) {
  val service = documentServices(ExtractApi, editor).firstOrNull()?.api
  if (service == null) {
    createErrorHint(editor, "Extract Method is not available")
    return
  }
  val selection = SymbolLocation(editor.document) { editor.multiCaret.primaryCaret.selection }
  applyResponse(service.extractFunction(selection), editor, pluginScope, "Extract Method")
}

/** Applies the response's changes, or shows why there are none. */
private suspend fun applyResponse(response: ExtractResponse, editor: EditorEntity, pluginScope: PluginScope, actionName: String) {
  val error = response.error
  if (error != null) {
    createErrorHint(editor, error)
  }
  else {
    runQuickFixActions(response.changesToApply.actions, editor, pluginScope, actionName = actionName)
  }
}

/**
 * Shows a chooser popup of [type] with [items] at the caret of [editor], its item at
 * [defaultIndex] first, and waits for the user's pick; null when the popup goes away without one.
 */
internal suspend fun <T : Any, E : ChooserPopupEntity<T>> choose(
  type: EntityType<E>,
  editor: EditorEntity,
  items: List<T>,
  title: String,
  showAsList: Boolean,
  defaultIndex: Int = 0,
  init: (EntityBuilder<E>) -> Unit = {},
): T? {
  val result = CompletableDeferred<T>()
  val popup = change {
    new(type) {
      it[EditorComponentEntity.editorAttr] = editor
      it[EditorPopupEntity.anchorAttr] = createAnchor(editor.document, editor.multiCaret.primaryCaret.offset)
      it[ChooserPopupEntity.DataAttr] = items
      it[ChooserPopupEntity.TitleAttr] = title
      it[ChooserPopupEntity.ResultAttr] = result
      it[ChooserPopupEntity.ShowAsListAttr] = showAsList
      it[ChooserPopupEntity.DefaultIndexAttr] = defaultIndex
      init(it)
    }
  }
  popup.onUpdate(defaultIndex)
  return coroutineScope {
    val closedWithoutPick = launch {
      waitFor { !popup.exists() }
      result.cancel()
    }
    try {
      popup.await()
    }
    catch (e: CancellationException) {
      ensureActive()
      null
    }
    finally {
      closedWithoutPick.cancel()
    }
  }
}

internal val refactoringNotificationCategory = NotificationCategory(NotificationCategoryId("refactoring"), "Refactoring")

/** Tells the user of [editor] why a refactoring does not run, in a notification titled with the file's name. */
internal fun createErrorHint(editor: EditorEntity, message: String) {
  showNotification(refactoringNotificationCategory, editor.document.file.path.substringAfterLast('/'), NotificationIcon.error, message)
}
