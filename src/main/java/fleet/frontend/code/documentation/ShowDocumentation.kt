/*
 * Shows documentation for the symbol at the caret or under the mouse, combining text from
 * DocumentationApi services with the descriptions of daemon markup at that spot, and follows links
 * found in documentation. The caret action and the hover path both call fetchDocumentation and
 * fetchMarkupTooltip, then open a popup or tooltip entity anchored at the offset inside a change
 * block. fetchDocumentation asks non-shared providers first and sends the remote call through a
 * caller-supplied wrapper. Link handling opens web URLs directly, resolves other URIs through
 * FindSymbolApi, and shows a single dialog when nothing resolves.
 */
package fleet.frontend.code.documentation

import andel.intervals.Interval
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.takeIfExists
import fleet.api.Location
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.SourcePosition
import fleet.common.document.createAnchor
import fleet.common.services.documentServices
import fleet.common.topology.Service
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.actions
import fleet.frontend.code.daemon.DaemonMarkupData
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.actions.hasMeaningfulPopups
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.components.closeAllPopups
import fleet.frontend.editor.components.closeAllTooltips
import fleet.frontend.editor.multiCaret
import fleet.frontend.layout.CloseOn
import fleet.frontend.layout.DialogKey
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.TabGroupEntity
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.layout
import fleet.frontend.layout.shownDialogs
import fleet.frontend.layout.showDialog
import fleet.frontend.navigation.navigate
import fleet.kernel.change
import fleet.kernel.isShared
import fleet.kernel.withEntities
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.code.documentation.Documentation
import fleet.protocol.code.documentation.DocumentationApi
import fleet.protocol.code.documentation.DocumentationExample
import fleet.protocol.code.symbols.FindSymbolApi
import fleet.rpc.client.RpcClientException
import fleet.rpc.client.durable
import fleet.rpc.core.retry
import fleet.util.enumSetOf
import noria.model.Action
import noria.model.ActionBuilder
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.Presenter
import noria.model.buildAction
import noria.model.components.editor.MarkupData
import noria.ui.components.DialogFocusPolicy
import noria.ui.components.editor.EditorHoverData
import noria.windowManagement.extensions.getWindowManager
import noria.windowManagement.extensions.openUrl
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.launch

private val logger by lazy { documentationLogger() }

private const val showDocumentationName = "Show Documentation"

/**
 * Uses noDocumentationChange when no service exists and emptyDocumentationChange when neither
 * documentation text nor daemon messages are found; otherwise it opens a popup. The wrapper `{
 * it() }` calls the remote fetch unchanged, so RPC failures are not caught here, unlike the hover
 * path.
 */
private suspend fun performShowDocumentation(editor: EditorEntity) {
  // The offset is read before any suspending call, so later caret moves during the fetch do not
  // change where the popup is anchored.
  val offset = editor.multiCaret.primaryCaret.position.offset
  withEntities(editor) {
    val services = documentServices(DocumentationApi, editor)
    if (services.isEmpty()) {
      change { noDocumentationChange(editor, offset) }
    }
    else {
      val doc =
        withEntities(*services.map { it.provider }.toTypedArray()) {
          fetchDocumentation(services, editor, offset) { it() }
        }
      // Collects the intervals at the caret from every component attached to the editor's
      // document, which is where daemon markup is found.
      val daemonMarkups = entities(DocumentComponentEntity.documentAttr, editor.document)
        .asSequence()
        .filterIsInstance<DocumentComponentEntity>()
        .flatMap { documentComponentEntity ->
          documentComponentEntity.documentIntervals(offset)
        }.toList()

      val daemonErrorMessages = fetchMarkupTooltip(daemonMarkups)

      // A popup opens when either source has content; for example, blank text plus one daemon
      // message still shows the message.
      if (!doc?.text.isNullOrBlank() ||
          daemonErrorMessages.isNotEmpty()) {
        change { showDocumentationPopup(this, editor, offset, doc?.text, daemonErrorMessages, doc?.examples) }
      }
      else {
        change { emptyDocumentationChange(editor, offset) }
      }
    }
  }
}

/**
 * Returns true only when a tooltip entity was actually created. It returns false for empty
 * intervals, for modifier-only hover changes, when nothing is available to show, or when a
 * meaningful popup is already open.
 */
internal suspend fun tryShowDocumentationTooltip(editorEntity: EditorEntity, hoverData: EditorHoverData): Boolean {
  if (hoverData.intervals.isEmpty() || hoverData.onlyKeyboardModifiersChanged) {
    return false
  }
  // some intervals can contain DaemonMarkupData, so we need to fetch error messages here
  val daemonErrorMessages = fetchMarkupTooltip(hoverData.intervals)

  // ask all documentation services, remote calls included
  val clients = documentServices(DocumentationApi, editorEntity)
  // A failed remote call is logged and turned into null, so the hover can still show daemon
  // messages alone.
  val documentation = fetchDocumentation(clients, editorEntity, hoverData.offset) { fetchRemoteServices -> try {
      fetchRemoteServices()
    }
    catch (exception: RpcClientException) {
      logger.debug(exception, "getDocumentation failed due to RPC exception $exception. It wont be retried")
      null
    }
  }

  if (documentation?.text.isNullOrBlank() && daemonErrorMessages.isEmpty()) {
    return false
  }

  // Checking for popups inside the same change that creates the tooltip keeps the check and the
  // creation together after the suspending fetch.
  return change {
    if (hasMeaningfulPopups(editorEntity)) {
      return@change false
    }

    showDocumentationTooltip(
      changeScope = this,
      editor = editorEntity,
      intervals = hoverData.intervals,
      offset = hoverData.offset,
      content = documentation?.text,
      messages = daemonErrorMessages,
      examples = documentation?.examples
    )
    true
  }
}
/**
 * Keeps only intervals whose data is DaemonMarkupData with a non-null description. For example,
 * one plain markup, one daemon markup without a description and one with a description give a
 * single entry. Missing quick fixes become an empty list, and the interval id is carried along.
 */
fun fetchMarkupTooltip(intervals: List<Interval<*, MarkupData>>): List<DaemonTooltipData> =
  intervals.mapNotNull { interval ->
    (interval.data as? DaemonMarkupData)?.let { it to interval.id }
  }.mapNotNull { (markup,id) ->
    markup.description?.let { description ->
      DaemonTooltipData(description,  markup.severity, markup.quickFixes?: emptyList(), id)
    }
  }

/**
 * Returns null without calling retry when there are no services. Otherwise the first non-blank
 * local result wins and remote providers are asked only when none is found.
 */
internal suspend fun fetchDocumentation(services: Collection<Service<DocumentationApi>>,
                          editor: EditorEntity,
                          offset: Long,
                          remoteServicesWrapper: suspend ((suspend () -> Documentation?) -> Documentation?)): Documentation? {
  if (services.isEmpty()) return null

  return retry {
    val position = SourcePosition(editor.document, offset)
    // First, find local provider and return without sending to remote
    val (remote, local) = services.partition { it.provider.isShared }
    for (service in local) {
      val localDocumentation = service.api.getDocumentation(position)
      // A local result with blank or missing text is skipped rather than returned, so a later
      // provider or the remote call gets a chance.
      if (!localDocumentation?.text.isNullOrBlank()) return@retry localDocumentation
    }

    remoteServicesWrapper {
      fetchRemoteDocumentation(remote, position)
    }
  }
}

internal fun showDocumentationPopup(
  changeScope: ChangeScope,
  editor: EditorEntity,
  offset: Long,
  documentation: String?,
  messages: List<DaemonTooltipData>,
  examples: List<DocumentationExample>?
) {
  // Throws IllegalArgumentException when there is neither documentation text nor any message.
  require(documentation != null || messages.isNotEmpty())
  // The editor may have been deleted while documentation was being fetched; in that case nothing
  // is created.
  if (editor.exists()) {
    closeAllPopups(changeScope, editor)
    val popupAnchor = changeScope.createAnchor(editor.document, offset)
    changeScope.new(DocumentationPopupEntity) {
      it[DocumentComponentEntity.documentAttr] = editor.document
      it[EditorPopupEntity.anchorAttr] = popupAnchor
      it[EditorComponentEntity.editorAttr] = editor
      it[BaseDocEntity.ContentAttr] = documentation
      it[BaseDocEntity.ErrorMessagesAttr] = messages
      // Fix count and the apply flags start cleared for every new popup.
      it[BaseDocEntity.FixesCountAttr] = 0
      it[BaseDocEntity.ApplyAltEnterAttr] = false
      it[BaseDocEntity.ApplyPrimaryFixAttr] = false
      it[BaseDocEntity.ExamplesAttr] = examples ?: emptyList()
    }
  }
}

private fun showDocumentationTooltip(
  changeScope: ChangeScope,
  editor: EditorEntity,
  intervals: List<Interval<Long, MarkupData>>,
  offset: Long,
  content: String?,
  messages: List<DaemonTooltipData>,
  examples: List<DocumentationExample>?,
) {
  if (editor.exists()) {
    // we want to prevent showing the same documentation tooltip again
    if (DocumentationTooltipEntity.all().none { it.intervals == intervals }) {
      closeAllTooltips(changeScope, editor)
      val popupAnchor = changeScope.createAnchor(editor.document, offset)
      changeScope.new(DocumentationTooltipEntity) {
        it[EditorPopupEntity.anchorAttr] = popupAnchor
        it[DocumentationTooltipEntity.intervalsAttr] = intervals
        it[EditorComponentEntity.editorAttr] = editor
        it[DocumentComponentEntity.documentAttr] = editor.document
        it[BaseDocEntity.ContentAttr] = content
        it[BaseDocEntity.ErrorMessagesAttr] = messages
        it[BaseDocEntity.FixesCountAttr] = 0
        it[BaseDocEntity.ApplyAltEnterAttr] = false
        it[BaseDocEntity.ApplyPrimaryFixAttr] = false
        it[BaseDocEntity.ExamplesAttr] = examples ?: emptyList()
      }
    }
  }
}

/** Shows the documentation of the symbol at the focused editor's primary caret, with the problems there. */
private val showDocumentationActionBody: ActionBuilder.() -> Presenter = {
  val editor = required(FleetDataKeys.editorEntity)
  shortcut(CommonTrigger.ShowDocumentation)
  callback {
    // The editor entity is read when the callback runs and then handed to the launched coroutine.
    val editorValue = editor.value
    coroutineScope.launch { performShowDocumentation(editorValue) }
  }
}

private fun showDocumentationAction(): Action {
  return ActionId("editor/show-documentation").buildAction(
    displayName = showDocumentationName,
    showDocumentationActionBody
  )
}

/**
 * Registers the show-documentation action so its shortcut becomes available.
 */
fun ContributionScope.documentationExtensions() {
  actions(
    showDocumentationAction(),
  )
}

internal suspend fun navigateToDocumentationUri(
  uri: String,
  label: String,
  originTabGroup: TabGroupEntity?,
  originEditor: EditorEntity,
  originOffset: Long,
  windowEntity: WindowEntity,
) {
  // Only http and https links go to the system browser; any other URI is treated as a symbol
  // reference.
  if (uri.startsWith("http://") || uri.startsWith("https://")) {
    openUrl(getWindowManager(coroutineContext), uri)
  }
  else {
    val context = SourcePosition(originEditor.document, originOffset)
    val symbolResolvers = documentServices(
      FindSymbolApi,
      originEditor
    )
    // Every resolver is queried, even after an earlier one has already succeeded, and each call is
    // wrapped in durable.
    val symbolResolutions = symbolResolvers.map { durable { it.api.findSymbolInDocumentation(uri, context) } }
    // Takes the first answer in resolver order that points to a known location.
    val resolution = symbolResolutions.firstOrNull { it != null && it.location != Location.Unknown }
    if (resolution != null) {
      val location = resolution.location
      // If the originating tab group no longer exists, no target tab group is passed to
      // navigation.
      val entityToNavigateIn = originTabGroup?.takeIfExists()
      val opts = ShowOpts(
        showClosingTab = true,
        showSurrogatingBlock = true,
        showTargetTabGroupEntity = entityToNavigateIn,
        targetWindowEntity = windowEntity,
      )
      navigate(location, opts)
    }
    else {
      change {
        showUnresolvedSymbolDialogNotification(uri, label, windowEntity)
      }
    }
  }
}

/**
 * Shared key that lets shownDialogs detect an open unresolved-symbol dialog.
 */
val UnresolvedSymbolDialogKey: DialogKey<UnresolvedSymbolDialogDataEntity> = DialogKey("unresolved-symbol-dialog")

private fun ChangeScope.showUnresolvedSymbolDialogNotification(
  uri: String,
  label: String,
  windowEntity: WindowEntity,
) {
  // While such a dialog is shown, further requests are dropped, so the first URI and label stay on
  // screen.
  if (shownDialogs(UnresolvedSymbolDialogKey).isEmpty()) {
    val dialogEntity = new(UnresolvedSymbolDialogDataEntity) {
      it[UnresolvedSymbolDialogDataEntity.uriAttr] = uri
      it[UnresolvedSymbolDialogDataEntity.labelAttr] = label
    }
    // The dialog closes only on cancel and does not take focus.
    showDialog(
      layout(windowEntity),
      UnresolvedSymbolDialogKey,
      dialogEntity,
      enumSetOf(CloseOn.CANCEL),
      DialogFocusPolicy.NON_FOCUSABLE,
    )
  }
}
