/*
 * For each completion-session observer, keeps a documentation popup in step with the selected
 * completion item. When the observed flag is on and an item is selected, it fetches documentation
 * from the editor's completion services and writes it into the session's popup, creating one if
 * needed. Otherwise it deletes that popup. The flag's persisted value sits in global local storage
 * as a JSON boolean, read by showDocumentation and written by setShowDocumentation.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.entity
import fleet.api.DocumentLocation
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.createAnchor
import fleet.common.document.location
import fleet.common.services.documentServices
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.connectors.localStorage.getString
import fleet.dock.connectors.localStorage.putString
import fleet.frontend.code.documentation.BaseDocEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.multiCaret
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.withEntities
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.documentation.Documentation
import fleet.protocol.code.documentation.toDocumentation
import fleet.rpc.client.durable
import fleet.rpc.core.retry
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Key for the global show-documentation flag; showDocumentation returns false when nothing is
 * stored under it.
 */
private val localStorageKey = LocalStorageKey("completion.show.documentation", "false")

suspend fun completionDocumentationProvider() {
  CompletionSessionSelectedItemObserver.launchOnEachEntity { observer ->
    durable {
      // collectLatest cancels the running block when a new (session, flag, item) triple arrives,
      // so a slow fetch for a stale item never reaches the popup.
      observer.flow().collectLatest { (session, showDocumentation, item) ->
        if (showDocumentation && item != null) {
          val editor = session.editor
          // Documentation is fetched before change, so the service call runs outside the
          // transaction.
          val doc = fetchDocumentation(editor, editor.document.location(), item.item)
          change {
            // Reuse the popup of this completion session if there is one, otherwise create it
            val popupEntity = CompletionDocumentationPopup.CompletionSessionAttr.entity(session)
            if (popupEntity != null) {
              popupEntity[DocumentComponentEntity.documentAttr] = editor.document
              // The anchor is placed at the primary caret offset as it stands after the fetch, so
              // the popup follows the caret as typing continues.
              popupEntity[EditorPopupEntity.anchorAttr] = createAnchor(editor.document, editor.multiCaret.primaryCaret.offset)
              popupEntity[EditorComponentEntity.editorAttr] = editor
              popupEntity[BaseDocEntity.ContentAttr] = doc.text
              popupEntity[BaseDocEntity.ExamplesAttr] = doc.examples
              // Completion documentation has no errors or fixes, so these fields are reset to
              // empty, zero and false on every update.
              popupEntity[BaseDocEntity.ErrorMessagesAttr] = listOf()
              popupEntity[BaseDocEntity.FixesCountAttr] = 0
              popupEntity[BaseDocEntity.ApplyAltEnterAttr] = false
              popupEntity[BaseDocEntity.ApplyPrimaryFixAttr] = false
            }
            else {
              new(CompletionDocumentationPopup) {
                it[CompletionDocumentationPopup.CompletionSessionAttr] = session
                it[DocumentComponentEntity.documentAttr] = editor.document
                it[EditorPopupEntity.anchorAttr] = createAnchor(editor.document, editor.multiCaret.primaryCaret.offset)
                it[EditorComponentEntity.editorAttr] = editor
                it[BaseDocEntity.ContentAttr] = doc.text
                it[BaseDocEntity.ExamplesAttr] = doc.examples
                it[BaseDocEntity.ErrorMessagesAttr] = listOf()
                it[BaseDocEntity.FixesCountAttr] = 0
                it[BaseDocEntity.ApplyAltEnterAttr] = false
                it[BaseDocEntity.ApplyPrimaryFixAttr] = false
              }
            }
          }
        }
        else {
          change {
            // With no popup for this session the safe call does nothing, so repeated empty
            // selections are harmless.
            CompletionDocumentationPopup.CompletionSessionAttr.entity(session)?.delete()
          }
        }
      }
    }
  }
}

/**
 * Services are asked in order and the first non-null documentation wins. If every service returns
 * null, the text "No documentation" is shown instead.
 */
private suspend fun fetchDocumentation(editor: EditorEntity, file: DocumentLocation, item: CompletionItem): Documentation {
  val services = documentServices(CompletionApi, editor)
  val providers = services.map { it.provider }.toTypedArray()
  // The calls run inside withEntities over all service providers, tying the lookup to those
  // provider entities.
  return withEntities(*providers) {
    retry {
      services.firstNotNullOfOrNull { service -> service.api.documentation(file, item) }
    }
  } ?: "No documentation".toDocumentation()
}

/**
 * A missing key yields false; a stored "true" decodes to true.
 */
suspend fun showDocumentation(): Boolean {
  // The flag is stored as a JSON-encoded boolean
  return LocalStorage.fromContext().global.getString(localStorageKey)?.let { Json.decodeFromString<Boolean>(it) }
         ?: false
}

suspend fun setShowDocumentation(value: Boolean) {
  // The value is written as JSON text, for example true becomes "true", matching the decoding in
  // showDocumentation.
  LocalStorage.fromContext().global.putString(localStorageKey, Json.encodeToString(Boolean.serializer(), value))
}
