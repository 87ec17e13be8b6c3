/*
 * Stores, refreshes and clears the parameter-info popup state for an editor as a
 * ParameterInfoEntity, and registers the typing hook and actions that trigger it.
 * performShowParameterInfo anchors the caret, asks the document's ParameterInfoApi for results and
 * writes them in one change. updateShowParameterInfo queries again from the current primary caret
 * against the stored anchor, then replaces or deletes the entity.
 */
package fleet.frontend.code.parameter

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.LocalAnchor
import fleet.common.document.createAnchor
import fleet.common.services.singleDocumentService
import fleet.common.topology.Service
import fleet.common.topology.service
import fleet.frontend.actions.actions
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.getMultiCaret
import fleet.frontend.editor.registerAsEditorCancellableSaga
import fleet.frontend.editor.actions.EditorTypingHookEntity
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.smartMode.runOrShowDialogIfIndexing
import fleet.kernel.change
import fleet.kernel.withEntities
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.code.parameterInfo.ParameterInfoApi
import fleet.protocol.code.parameterInfo.ParameterInfoResult
import fleet.rpc.core.retry

/**
 * Only a manual request registers as an editor-cancellable saga; an automatic popup does not.
 */
internal suspend fun performShowParameterInfo(editor: EditorEntity, autoPopup: Boolean = false) {
  withEntities(editor) {
    if (!autoPopup) {
      registerAsEditorCancellableSaga(editor)
    }
    // If no anchor can be created, nothing is queried or shown.
    val showParameterInfoAnchor = change(ParameterInfoAnchorCallback(editor)) ?: return@withEntities
    val paramInfoService = singleDocumentService(ParameterInfoApi, editor)
    val paramInfos = if (paramInfoService == null) {
      // An automatic popup stays silent when no provider is available
      if (autoPopup) {
        return@withEntities
      }
      else {
        // On a manual request with no provider, a single placeholder result is shown instead.
        listOf(ParameterInfoResult("Parameter info is not available"))
      }
    }
    else retry {
      showParameterInfoParamInfos(showParameterInfoAnchor, paramInfoService, editor)
    }

    change(showParameterInfoChange(editor, paramInfos, paramInfoService, showParameterInfoAnchor))
  }
}

internal suspend fun updateShowParameterInfo(parameterInfoEntity: ParameterInfoEntity) {
  val editor = parameterInfoEntity.editor
  val document = editor.document
  // The new caret anchor is committed in its own change before the query suspends.
  val newAnchor = change {
    val offset = editor.getMultiCaret().primaryCaret.position.offset
    createAnchor(parameterInfoEntity.document, offset)
  }
  val service = parameterInfoEntity.parameterInfoService
  // With no resolvable service the list is empty, so the change below deletes the entity.
  val newParamInfos = if (service == null) emptyList()
  else retry {
    // Passes both the current caret offset and the original anchor offset; a null result becomes
    // an empty list.
    runOrShowDialogIfIndexing("Parameter info", updateShowParameterInfoParamInfos(service, document, newAnchor.offset, parameterInfoEntity.anchor.offset))
                         ?: emptyList()
  }

  change {
    // Drop the popup state once the entity is gone or there is nothing left to show
    if (parameterInfoEntity.exists() && newParamInfos.isNotEmpty()) {
      parameterInfoEntity[ParameterInfoEntity.infosAttr] = newParamInfos
    }
    else {
      parameterInfoEntity.delete()
    }
  }
}

internal fun ChangeScope.newParameterInfoState(
  editor: EditorEntity,
  service: Service<ParameterInfoApi>?,
  paramInfos: List<ParameterInfoResult>,
  originalOffsetAnchor: LocalAnchor,
): ParameterInfoEntity = new(ParameterInfoEntity) {
  it[DocumentComponentEntity.documentAttr] = editor.document
  it[ParameterInfoEntity.infosAttr] = paramInfos
  it[ParameterInfoEntity.showAllAttr] = false
  it[EditorPopupEntity.anchorAttr] = originalOffsetAnchor
  it[EditorComponentEntity.editorAttr] = editor
  // Only the provider is stored; the service is resolved again on each update, and a null provider
  // leaves updates with nothing to show.
  it[ParameterInfoEntity.parameterInfoServiceProviderAttr] = service?.provider
}

private val ParameterInfoEntity.parameterInfoService: ParameterInfoApi?
  get() = parameterInfoServiceProvider?.let { service(it, ParameterInfoApi)?.api }

fun ContributionScope.parameterInfoExtensions() {
  new(EditorTypingHookEntity) {
    it[EditorTypingHookEntity.priorityAttr] = 200
    it[EditorTypingHookEntity.hookAttr] = ShowParameterInfoTypingHook()
  }
  actions(ShowParameterInfoRegistrar)
  actions(CloseParameterInfoRegistrar)
}
