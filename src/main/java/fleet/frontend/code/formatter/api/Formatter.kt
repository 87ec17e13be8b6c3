/*
 * Wires code formatting into a plugin's contribution scope and provides the entry points that
 * reformat a document or a range and that optimize imports. Editor actions start sagas bound to
 * the editor or document; these pick a formatter for the document, capture the target range and
 * hand off to reformatDocument or applyOperationToDocument. ReformatMode separates explicit,
 * editor-driven runs from implicit ones, and extensions here derive dialog permission, the editor
 * and a PreCall context from it. Settings sync is governed by marker entities, where a
 * force-enable entity forbids later disabling.
 */
package fleet.frontend.code.formatter.api

import andel.operation.captureTextRange
import andel.text.TextRange

import com.jetbrains.rhizomedb.exists

import fleet.api.FileDescriptor
import fleet.common.code.formatter.schema.GlobSetting
import fleet.common.code.formatter.schema.GlobValidator
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.asDocument
import fleet.common.document.location
import fleet.common.services.singleDocumentService
import fleet.common.smartMode.smartModeState
import fleet.common.smartMode.SmartModeState
import fleet.frontend.actions.actions
import fleet.frontend.code.formatter.impl.applyOperationToDocument
import fleet.frontend.code.formatter.impl.BoringFormatterHolderEntity
import fleet.frontend.code.formatter.impl.suitableFormatterDescriptorForDocument
import fleet.frontend.code.formatter.impl.FormatterApiSupportedLangsEntity
import fleet.frontend.code.formatter.impl.FormatterChoosingByDocumentContext
import fleet.frontend.code.formatter.impl.performSettingsSyncForSomeUser
import fleet.frontend.code.formatter.impl.reformatDocument
import fleet.frontend.code.formatter.impl.findSelectionRangesToReformat
import fleet.frontend.code.formatter.impl.caretsToSave
import fleet.frontend.document.installOnSaveHandler
import fleet.frontend.editor.registerAsEditorCancellableSaga
import fleet.frontend.notifications.NotificationCategory
import fleet.frontend.notifications.NotificationCategoryId
import fleet.frontend.notifications.notificationCategory
import fleet.frontend.settings.settings
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.withEntities
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.protocol.code.formatter.FormatterApi
import fleet.schema.common.api.parametrizedConfigSchema
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

import kotlinx.serialization.builtins.serializer

import noria.model.ActionId
import noria.model.PresenterScope

val reformatNotificationCategory = NotificationCategory(NotificationCategoryId("reformat"), "Formatting")

fun ContributionScope.formatterExtensions(pluginScope: PluginScope) {
  actions {
    action(ActionId("editor/optimize-imports"), "Optimize Imports", OptimizeImportsAction)
    action(ActionId("editor/reformat-code"), "Reformat Code", ReformatCodeAction(pluginScope))
  }
  parametrizedConfigSchema(GlobSetting::class, String.serializer(), GlobValidator)
  settings {
    formatterSettings()
  }
  notificationCategory(reformatNotificationCategory)
  // Formatting on save goes through a handler that holds the same pluginScope as the menu action.
  installOnSaveHandler(ReformatOnSaveHandler(pluginScope), "Reformat-on-save")
  worker("indent settings synchronizer") {
    performSettingsSyncForSomeUser(pluginScope)
  }
  // These entity types act as flags: disableIndentationSettingsSync and
  // forceEnableIndentationSettingsSync create their instances.
  register(DisableFormattingSettingsSyncEntity)
  register(ForceEnableFormattingSettingsSyncEntity)
  register(BoringFormatterHolderEntity)
  register(FormatterApiSupportedLangsEntity)
}

/**
 * Created lazily on first use, under the same name as the action's title.
 */
val reformatLogger: KLogger by lazy { KLoggers.logger(reformatName) }

const val reformatName: String = "Reformat Code"

/**
 * If the editor entity was removed before the callback runs, propagate() passes the action on
 * instead of handling it. The saga is keyed on the document rather than the editor.
 */
internal fun PresenterScope.reformatActionCallback(editorEntity: EditorEntity, invokedFromMenu: Boolean, pluginScope: PluginScope) {
  callback {
    reformatLogger.debug { "action to reformat code has been triggered" }
    if (editorEntity.exists()) {
      val document = editorEntity.document
      saga(coroutineScope, document) {
        reformatActionSaga(editorEntity, document, pluginScope)
      }
    }
    else {
      propagate()
    }
  }
}

/**
 * Returns false without formatting in two cases: the selected formatter needs smart mode and its
 * state is not RUNNING, or the document no longer exists. Otherwise it returns reformatDocument's
 * result. Formatter selection runs before the existence check.
 */
suspend fun reformatRange(editorEntity: EditorEntity, range: TextRange, pluginScope: PluginScope): Boolean {
  val formatterByDocumentContext = FormatterChoosingByDocumentContext(editorEntity.document)
  val applicableFormatters = suitableFormatterDescriptorForDocument(formatterByDocumentContext)
  val selectedFormatter = applicableFormatters.selected
  if (selectedFormatter != null && selectedFormatter.requiresSmartMode && smartModeState() != SmartModeState.RUNNING) {
    return false
  }
  if (!editorEntity.document.exists()) {
    return false
  }
  val documentEntity = editorEntity.document
  // The range is captured against the document's current text and travels inside
  // ReformatMode.Explicit, so reformatDocument knows which editor and span to act on.
  val capturedRange = captureTextRange(documentEntity.asDocument(), range)
  return withEntities(editorEntity) {
    reformatDocument(documentEntity, ReformatMode.Explicit(editorEntity, capturedRange), applicableFormatters, pluginScope)
  }
}

suspend fun disableIndentationSettingsSync() {
  // Precondition: if any force-enable entity exists, require throws IllegalArgumentException,
  // because a disable entity would be overridden.
  require(ForceEnableFormattingSettingsSyncEntity.all().isEmpty()) {
    "This call will have no effect, because of forced enabling"
  }
  change {
    DisableFormattingSettingsSyncEntity.new {}
  }
}

/**
 * No check is made here, so once this has run, every later disableIndentationSettingsSync call
 * fails its require.
 */
suspend fun forceEnableIndentationSettingsSync() {
  change {
    ForceEnableFormattingSettingsSyncEntity.new {}
  }
}

/**
 * Only explicit runs, started from an editor, may show dialogs; implicit runs never do.
 */
val ReformatMode.mayShowDialogs: Boolean
  get() = when (this) {
    is ReformatMode.Explicit -> true
    ReformatMode.Implicit -> false
  }

val ReformatMode.editorIfExists: EditorEntity?
  get() = when (this) {
    is ReformatMode.Explicit -> editorEntity
    ReformatMode.Implicit -> null
  }

/**
 * For Explicit, the editor's document must have the same eid as the passed document, or require
 * throws IllegalArgumentException. Implicit accepts any document.
 */
fun ReformatMode.validateDocument(document: DocumentEntity) = when (this) {
  is ReformatMode.Explicit -> require(editorEntity.document.eid == document.eid) { "The passed editor and document should belong to each other!" }
  ReformatMode.Implicit -> Unit
}

/**
 * Only an Explicit mode has an editor, so in Implicit mode no cancellable saga is registered and
 * the PreCall holds null. With rememberCarets false the caret list is empty.
 */
suspend fun DocumentEntity.bindToEditorAndCreateReformatContext(mode: ReformatMode, rememberCarets: Boolean = true): ReformatContext.PreCall {

  val editorEntity = mode.editorIfExists
  val cancellableSaga = editorEntity?.let {
    registerAsEditorCancellableSaga(it, false)
  }
  val rangesToReformat = findSelectionRangesToReformat(mode)
  val carets = if (rememberCarets) caretsToSave() else emptyList()
  return ReformatContext.PreCall(
    mode,
    carets,
    rangesToReformat,
    cancellableSaga)
}

/**
 * Returns silently when the editor has no FormatterApi service or the service has no api. The
 * document location is cast to FileDescriptor, and the cast throws if it is anything else. The
 * operation is applied with an empty caret list.
 */
internal suspend fun optimizeImports(editorEntity: EditorEntity) {
  val service = singleDocumentService(FormatterApi, editorEntity) ?: return
  val api = service.api ?: return
  val cancellableSaga = registerAsEditorCancellableSaga(editorEntity, false)
  val optimizedImportsOperation = api.optimizeImports(editorEntity.document.location() as FileDescriptor)
  applyOperationToDocument(editorEntity.document, ReformatContext.WithResult(emptyList(), cancellableSaga, optimizedImportsOperation, editorEntity))
}
