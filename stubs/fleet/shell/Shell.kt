/*
 * The start: a shell that plays the host's part. It starts the host stand-ins, loads the real
 * CodePlugin into them, attaches the language-backend stand-in, opens the files given on the
 * command line, then runs one command per line from standard input (see README.md).
 */
package fleet.shell

import andel.editor.Caret
import andel.editor.CaretId
import andel.editor.CaretPosition
import andel.editor.EditorCommandType
import andel.editor.EditorFocusPlace
import andel.editor.MultiCaret
import andel.text.replaceOperation
import andel.text.textLine
import andel.undo.TypeUndoGroupKey
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.DbHolder
import com.jetbrains.rhizomedb.attributeValues
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.FileDescriptor
import fleet.api.workspace.document.LanguageId
import fleet.backend.BackendFileRenameMove
import fleet.backend.BackendFormatter
import fleet.backend.BackendHostFormatters
import fleet.backend.BackendParameterInfo
import fleet.backend.BackendRename
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentEntity.Companion.newDocument
import fleet.common.document.DocumentFileEntity
import fleet.common.document.EditorEntity
import fleet.common.document.documentFile
import fleet.common.document.mutate
import fleet.common.document.startCommand
import fleet.common.document.undo
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.SettingsStore
import fleet.common.smartMode.SmartMode
import fleet.common.smartMode.SmartModeState
import fleet.common.topology.Service
import fleet.common.topology.ServiceProviderEntity.Companion.newProvider
import fleet.common.topology.Services
import fleet.common.user.UserEntity
import fleet.frontend.DataRenderer
import fleet.frontend.DialogRenderer
import fleet.frontend.layout.CloseOn
import fleet.frontend.layout.DialogEntity
import fleet.frontend.layout.ShownDialogs
import noria.LocalNoriaContext
import noria.windowManagement.api.WindowManager
import fleet.frontend.actions.HackyRenamer
import fleet.frontend.code.CodePlugin
import fleet.frontend.ui.editor.ProblemsViewParams
import fleet.frontend.ui.editor.ProblemsViewRendererEntity
import fleet.frontend.code.formatter.api.registerFormattingThroughFormatterApi
import fleet.frontend.document.AsyncOnSaveEventHandler
import fleet.frontend.document.OnSaveCommand
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.EditorSagas
import fleet.frontend.editor.LastActionTypeMemorizerEntity
import fleet.frontend.editor.actions.TypingEventArgumentsProvider
import fleet.frontend.editor.actions.runTypingHooks
import fleet.frontend.editor.commitDocumentComponents
import fleet.frontend.editor.components.EntityRenderer
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.layout
import fleet.frontend.editor.multiCaret
import fleet.frontend.navigation.OpenedViews
import fleet.frontend.notifications.Notifications
import fleet.frontend.smartMode.Dialogs
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.LoadedPlugins
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.formatter.FormatterApi
import fleet.protocol.code.formatter.WsFormatterApi
import fleet.protocol.code.parameterInfo.ParameterInfoApi
import fleet.protocol.code.rename.FileRenameMoveApi
import fleet.protocol.code.rename.RenameApi
import java.io.File
import fleet.backend.BackendExtract
import fleet.backend.BackendInline
import fleet.frontend.document.DocumentMarkupEntity
import fleet.protocol.code.extract.ExtractApi
import fleet.protocol.code.extract.InlineApi
import fleet.backend.BackendDocumentation
import fleet.backend.BackendElementInfo
import fleet.protocol.code.documentation.DocumentationApi
import fleet.protocol.code.elementInfo.ElementInfoApi
import noria.ui.core.ContextActions
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withTimeoutOrNull
import noria.NoriaContext
import noria.model.Action
import noria.model.ActionContext
import noria.model.ActionPerformerKey
import noria.model.CommonTrigger
import noria.ui.components.TextInputModel
import noria.ui.components.TextInputs
import andel.operation.captureOffset
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import fleet.backend.BackendNavigation
import fleet.backend.BackendSymbols
import fleet.common.code.navigation.WorkspaceNavigationApi
import fleet.common.document.asDocument
import fleet.common.places.SearchScope
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.asEditor
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.EditorFocus
import fleet.frontend.places.openPlace
import fleet.frontend.ui.gotoPanel.GotoPanels
import fleet.frontend.ui.places.PlacesActionId
import fleet.frontend.ui.places.PlacesInteractiveDataKeys
import fleet.frontend.ui.places.PlacesViewContent
import fleet.frontend.ui.places.PlacesViews
import fleet.protocol.code.symbols.FindSymbolApi
import fleet.backend.BackendDaemon
import fleet.frontend.lang.FrontendMarkupData
import fleet.frontend.lang.FrontendMarkupProviders
import fleet.frontend.lang.SyntaxErrorNode
import fleet.protocol.code.daemon.DaemonApi
import fleet.frontend.editor.components.Problem
import andel.intervals.Intervals
import com.jetbrains.rhizomedb.get
import fleet.frontend.editor.EditorHoverHandler
import fleet.frontend.editor.components.ProblemsViewEntity
import noria.model.components.editor.HoverableKind
import noria.model.components.editor.IEditorViewport
import noria.model.components.editor.MarkupData
import noria.ui.components.editor.EditorHoverData
import noria.model.CommonDataKeys
import noria.model.DataKey
import fleet.api.FileAddress
import fleet.common.document.languageId
import fleet.common.fs.WorkspaceRootEntity
import fleet.common.document.DocumentComponentEntity
import fleet.frontend.code.snippets.readSnippetsFromJson
import fleet.frontend.code.snippets.snippets
import fleet.frontend.editor.EditorLayoutEntity.Companion.newLayout
import fleet.frontend.editor.expandFoldAt
import noria.model.components.editor.EditorDataKeys
import fleet.backend.BackendCompletion
import fleet.common.fus.EventLog
import fleet.dock.api.LocalStorage
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.frontend.code.completion.sorting.CompletionFeaturesLangSupport
import fleet.frontend.code.completion.sorting.registerMLSortingLangSupport
import fleet.frontend.ui.db.GlobalUiStates
import fleet.protocol.code.completion.CompletionApi
import noria.ui.components.list.ComposedLists
import noria.ui.components.TextFields
import noria.model.PopupFocusPolicy
import fleet.frontend.editor.components.DrawnPopupFocus
import fleet.frontend.editor.SpeculativeEditsEntity
import fleet.frontend.code.inlineCompletion.triggerInlineCompletion
import fleet.shell.ai.AiCompletionContributor
import fleet.shell.ai.registerAiCompletion
import andel.text.TextRange
import andel.undo.UndoGroupAttributes
import fleet.api.LocationInFile
import fleet.backend.declarationOf
import fleet.common.document.RefactoringUndoGroupKey
import fleet.common.document.applyDiff
import fleet.frontend.code.completion.addCompletionServicesChecker
import fleet.frontend.code.completion.localCompletion
import fleet.frontend.code.formatter.api.disableIndentationSettingsSync
import fleet.frontend.code.formatter.api.forceEnableIndentationSettingsSync
import fleet.frontend.code.formatter.api.registerBoringFormatter
import fleet.frontend.code.formatter.api.registerThirdPartyFormatter
import fleet.frontend.code.formatter.api.requestReformat
import fleet.frontend.code.navigation.performGotoPrecomputedSymbols
import fleet.frontend.code.rename.FindRenameMoveServiceLookup
import fleet.frontend.code.rename.computeMoveSideEffect
import fleet.frontend.code.rename.computeRenameSideEffect
import fleet.frontend.code.snippets.externalSnippetsProvider
import fleet.protocol.code.navigation.SymbolDefinition
import noria.model.ActionIdPerformerKey
import noria.model.ActionId

class Shell {
  private val out = StringBuilder()
  private val pluginScope = PluginScope(SupervisorJob() + fleet.kernel.pluginDispatcher + CoroutineExceptionHandler { _, e ->
    System.err.println("ERROR in plugin work: $e")
  })
  private val host = ContributionScope(pluginScope)
  /** Where other plugins (a language plugin, a formatter plugin) contribute to this one. */
  val otherPlugins = ContributionScope(pluginScope)
  private val user: UserEntity
  private var focused: EditorEntity?
    get() = EditorFocus.focused
    set(editor) = EditorFocus.focus(editor)
  private var shownNotifications = 0
  val backendFormatter = BackendFormatter()

  init {
    // A new host: the previous one's plugin stops, and the database, settings and what was shown start empty.
    last?.pluginScope?.coroutineContext?.get(Job)?.let { job -> runBlocking { withTimeoutOrNull(5_000) { job.cancelAndJoin() } } }
    last = this
    // after the transaction that the last host may still be making (transactions hold the database's lock)
    synchronized(DbHolder) {
      DbHolder.current.value = DB.empty
      DbHolder.commitHooks.clear()
    }
    SettingsStore.values.value = emptyMap()
    Notifications.shown.clear()
    Dialogs.shown.clear()
    OpenedViews.opened.clear()
    ShownDialogs.dialogs.clear()
    WindowManager.current.openedUrls.clear()
    WindowManager.current.clipboardContent = null
    EditorFocus.clear()
    PlacesViews.shown = null
    GotoPanels.close()
    ContextActions.active.clear()
    DrawnPopupFocus.policies.clear()
    ComposedLists.active.clear()
    EventLog.groups.clear()
    EventLog.logged.clear()
    GlobalUiStates.cells.clear()
    noria.ui.core.TestData.values.clear()
    LocalStorage.fromContext().global.values.clear()
    user = ChangeScope.transact { new(UserEntity) { it[UserEntity.NameAttr] = "user" } }
    val backend = ChangeScope.transact { newProvider("language backend") }
    Services.offer(FormatterApi, Service<FormatterApi>(backendFormatter, backend))
    Services.offer(WsFormatterApi, Service<WsFormatterApi>(BackendHostFormatters(), backend))
    Services.offer(ParameterInfoApi, Service<ParameterInfoApi>(BackendParameterInfo(), backend))
    Services.offer(RenameApi, Service<RenameApi>(BackendRename(), backend))
    Services.offer(FileRenameMoveApi, Service<FileRenameMoveApi>(BackendFileRenameMove(), backend))
    Services.offer(WorkspaceNavigationApi, Service<WorkspaceNavigationApi>(BackendNavigation(), backend))
    Services.offer(FindSymbolApi, Service<FindSymbolApi>(BackendSymbols(), backend))
    Services.offer(ExtractApi, Service<ExtractApi>(BackendExtract(), backend))
    Services.offer(InlineApi, Service<InlineApi>(BackendInline(), backend))
    Services.offer(DaemonApi, Service<DaemonApi>(BackendDaemon(), backend))
    Services.offer(DocumentationApi, Service<DocumentationApi>(BackendDocumentation(), backend))
    Services.offer(ElementInfoApi, Service<ElementInfoApi>(BackendElementInfo(), backend))

    Services.offer(CompletionApi, Service<CompletionApi>(BackendCompletion(), backend), setOf("kotlin", "java"))
    SmartMode.state.value = SmartModeState.RUNNING
    // The workspace is the directory that the shell runs in.
    ChangeScope.transact { new(WorkspaceRootEntity) { it[WorkspaceRootEntity.DirAddressAttr] = FileAddress.of(File("").absolutePath) } }
    // The language plugin's part: its parser's syntax errors are frontend errors of Kotlin files.
    FrontendMarkupProviders.byLanguage.clear()
    FrontendMarkupProviders.register("kotlin") { node -> (node as? SyntaxErrorNode)?.let { FrontendMarkupData(it.range.start, it.range.end, it.message) } }
    pluginScope.launch { commitDocumentComponents() }
    LoadedPlugins.scopes[CodePlugin] = pluginScope
    with(CodePlugin()) { host.load(pluginScope) }
    // The language plugin's part: its files are formatted through the backend's FormatterApi, and
    // completion in them is sorted with the features of its ML support.
    otherPlugins.registerFormattingThroughFormatterApi(LanguageId("kotlin"), LanguageId("java"))
    // The AI completion service's part: its inline-completion contributor.
    otherPlugins.registerAiCompletion(AiCompletionContributor())
    otherPlugins.registerMLSortingLangSupport(LanguageId("kotlin"), CompletionFeaturesLangSupport(KotlinCompletionFeatures, LanguageId("kotlin"), pluginScope))
  }

  private fun println(s: Any?) {
    out.append(s).append('\n')
  }

  private val editor: EditorEntity get() = focused ?: throw IllegalStateException("no editor is open")

  /** The plugin's actions, and the host's own (the Go To panel's). */
  private val actions: List<Action> get() = host.contributed<Action>("action") + GotoPanels.exportToPlacesAction + otherPlugins.contributed<Action>("action")

  /** The registered actions, then those that the rendered popups offer. */
  private val allActions: List<Action> get() = actions + ContextActions.active

  /** The focused editor with its model and window, the open Go To panel, and what the command adds. */
  private fun context(extra: Map<DataKey<*>, Any?> = emptyMap()) = ActionContext(buildMap {
    focused?.let {
      put(EditorEntity.TYPE, it)
      put(EditorDataKeys.editorModel, it.asEditor(false))
      put(EditorDataKeys.editorViewport, TextViewport(it))
      put(FleetDataKeys.window, lastFocusedWindow())
      entities(EditorComponentEntity.editorAttr, it).filterIsInstance<SpeculativeEditsEntity>().firstOrNull()?.let { edits -> put(FleetDataKeys.speculativeEdits, edits) }
    }
    put(ActionIdPerformerKey, { id: ActionId, from: ActionContext -> allActions.firstOrNull { it.id == id }?.let { perform(it, from.values) } })
    GotoPanels.open?.let { put(GotoPanels.panelKey, it) }
    put(ActionPerformerKey, { trigger: CommonTrigger, from: ActionContext -> key(trigger, from.values) })
    putAll(extra)
  })

  private companion object {
    var last: Shell? = null
  }

  /** Runs one command line and returns what it printed. */
  fun run(command: String): String {
    out.setLength(0)
    val name = command.trim().substringBefore(' ')
    val rawArg = command.trimStart().substringAfter(' ', "")
    val arg = rawArg.trim()
    try {
      when (name) {
        "open" -> open(arg)
        "caret" -> setCarets(*arg.split(' ').filter { it.isNotEmpty() }.map { CaretPosition(offsetOf(it)) }.toTypedArray()).also { memorize(EditorCommandType.NAVIGATION) }
        "select" -> arg.split(' ').map(::offsetOf).let { (from, to) -> setCarets(CaretPosition(to, from, to)) }.also { memorize(EditorCommandType.NAVIGATION) }
        "type" -> GotoPanels.open.let { panel -> if (panel != null) panel.type(unescape(rawArg)) else type(unescape(rawArg)) }
        "click" -> click(offsetOf(arg.substringBefore(' ')), arg.substringAfter(' ', ""))
        "snippets" -> registerSnippets(arg)
        "hover" -> hover(offsetOf(arg.substringBefore(' ')), arg.substringAfter(' ', ""))
        "action" -> perform(allActions.firstOrNull { it.id.id == arg } ?: throw IllegalArgumentException("no action $arg"))
        "actions" -> allActions.map { it to it.present(context()).first }.filter { it.second.callback != null }.forEach { (action, presenter) -> println("${action.id} ${presenter.name ?: action.name}") }
        "key" -> CommonTrigger.valueOf(arg).let { trigger -> if (!GotoPanels.key(trigger) && !placesKey(trigger)) key(trigger) }
        "set" -> {
          SettingsStore.set(arg.substringBefore(' '), arg.substringAfter(' '))
          // the host follows its smart-mode setting
          SmartMode.state.value = if (SettingsStore.get(SmartMode.enabled)) SmartModeState.RUNNING else SmartModeState.STOPPED
          ChangeScope.transact { }
          println("${arg.substringBefore(' ')} = ${arg.substringAfter(' ')}")
        }
        "save" -> save()
        "undo", "redo" -> ChangeScope.transact { undo(editor.document, redo = name == "redo") }.also { if (!it) println("nothing to $name") }
        "wait" -> settle()
        "inline" -> { ChangeScope.transact { triggerInlineCompletion(editor) }; settle(); println("asked for an inline completion") }
        // the calls that other plugins and the host make into the plugin
        "reformat-range", "indent-sync", "formatter", "boring-formatter", "snippets-provider", "local-completion",
        "completion-checker", "goto-declarations", "rename-file", "move-file" -> println(callAsOtherPart(name, arg))
        "text" -> printText()
        "show" -> if (arg == "problems") showProblemsView() else show()
        "events" -> events()
        "render" -> render(arg)
        "press" -> arg.split(' ').let { (x, y) ->
          val drawing = lastDrawing ?: throw IllegalStateException("nothing rendered yet")
          // the focus goes where the press lands: a text field there takes it
          TextFields.focused = null
          drawing.press(x.toFloat(), y.toFloat(), secondary = arg.endsWith(" right"))
          settle()
          println("pressed $x $y")
        }
        "" -> {}
        else -> println("unknown command: $name")
      }
    } catch (e: Exception) {
      println("error: ${e.message ?: e}")
    }
    return out.toString()
  }

  /** Whether the file may be written: its owner's write permission, where the file system keeps permissions (the superuser may write any). */
  private fun isWritable(file: File): Boolean =
    file.canWrite() && runCatching { java.nio.file.attribute.PosixFilePermission.OWNER_WRITE in java.nio.file.Files.getPosixFilePermissions(file.toPath()) }.getOrDefault(true)

  private fun open(path: String) {
    val file = File(path)
    val descriptor = FileDescriptor(file.absolutePath)
    PlacesViews.focused = false
    focused = ChangeScope.transact {
      // the project is the folder of the first file opened
      if (SharedProjectRootEntity.all().isEmpty()) new(SharedProjectRootEntity) { it[SharedProjectRootEntity.PathAttr] = file.absoluteFile.parent }
      val document = entity(DocumentEntity.UidAttr, descriptor.path) as DocumentEntity?
                     ?: newDocument(descriptor, file.readText(), isWritable(file)).also { document ->
                       new(DocumentFileEntity) { it[DocumentFileEntity.FileAddressAttr] = descriptor; it[DocumentFileEntity.DocumentAttr] = document }
                     }
      new(EditorEntity) {
        it[EditorEntity.DocumentAttr] = document
        it[EditorEntity.UserAttr] = user
        it[EditorEntity.CaretsAttr] = MultiCaret(listOf(Caret(CaretPosition(0), CaretId("primary"))), CaretId("primary"))
      }.also { editor ->
        newLayout(editor)
        new(LastActionTypeMemorizerEntity) { it[EditorComponentEntity.editorAttr] = editor }
      }
    }
    println("opened $path")
  }

  /** An offset, or LINE:COL counted from 1. */
  private fun offsetOf(s: String): Long {
    if (':' !in s) return s.toLong()
    val (line, col) = s.split(':').map { it.toInt() }
    return editor.document.text.view().textLine(line - 1).fromChar + col - 1
  }

  /**
   * Puts the primary caret at the first position, and a caret more at each further one: the editor takes
   * the focus back, so its popups that close on unfocus close, and no text field keeps the focus.
   */
  private fun setCarets(vararg positions: CaretPosition) {
    val unfocused = focusTakingPopups()
    TextFields.focused = null
    ChangeScope.transact {
      val mc = editor.multiCaret
      editor[EditorEntity.CaretsAttr] = mc.copy(carets = positions.mapIndexed { i, position -> Caret(position, if (i == 0) mc.primaryCaretId else CaretId("caret$i")) })
      unfocused.forEach { it.close(this) }
    }
  }

  /**
   * The focused editor's popups that take the focus (their focus policy is CloseOnUnfocus), the latest last;
   * they are drawn first, so that those drawn by a composable have said their policy.
   */
  private fun focusTakingPopups(): List<EditorPopupEntity> {
    val popups = popupsOf(editor, renderers).takeIf { it.isNotEmpty() } ?: return emptyList()
    drawingOf(editor)
    return popups.filter { (popup, renderer) ->
      renderer != null && (renderer.focusPolicy?.invoke(popup) ?: DrawnPopupFocus.policies[popup] ?: PopupFocusPolicy.CloseOnUnfocus) == PopupFocusPolicy.CloseOnUnfocus
    }.map { it.first as EditorPopupEntity }
  }

  private fun unescape(s: String) = s.replace("\\n", "\n").replace("\\t", "\t")

  /** Records what the focused editor's last command did. */
  private fun memorize(type: EditorCommandType) = ChangeScope.transact {
    for (memorizer in entities(EditorComponentEntity.editorAttr, editor).filterIsInstance<LastActionTypeMemorizerEntity>()) {
      memorizer[LastActionTypeMemorizerEntity.lastActionAttr] = type
    }
  }

  private val foldRenderers: List<DataRenderer<*>> get() = host.contributed<DataRenderer<*>>("foldingRenderer")
  private val postlineRenderers: List<DataRenderer<*>> get() = host.contributed<DataRenderer<*>>("postlineRenderer")
  private val interlineRenderers: List<DataRenderer<*>> get() = host.contributed<DataRenderer<*>>("interlineRenderer")

  /** The text input of the fold that has the focused editor's focus: the one its renderer composes. */
  private fun focusedInput(): TextInputModel? {
    val focus = editor.layout?.editorFocusPlace as? EditorFocusPlace.Fold ?: return null
    TextInputs.composed.clear()
    shownTexts(rendererOf(foldRenderers, focus.fold) ?: return null)
    return TextInputs.composed.lastOrNull()
  }

  /**
   * What [part] shows: its texts as it composes; with [settled], a part whose drawing started work
   * of the plugin (a popup's preview being made) shows what it shows once that work has settled,
   * and the work that its going leaves (the preview deleted) settles too.
   */
  private fun shownTexts(part: @Composable NoriaContext.() -> Unit, settled: Boolean = false): String {
    val texts = mutableListOf<String>()
    val plugin = pluginScope.coroutineContext[Job]!!
    val before = plugin.children.toSet()
    // a part whose data changed while it was drawn (the analysis ran again) shows nothing this time
    runCatching {
      val drawing = draw(focused, { emptyList() }, context(), pluginScope, { listOf(part to part) }, texts)
      val started = settled && plugin.children.any { it !in before }
      if (started) {
        waitForWork()
        texts.clear()
        noria.ShownTextsRound.intValue++
        drawing.refresh()
      }
      drawing.close()
      if (started) waitForWork()
    }
    return texts.joinToString(" · ")
  }

  /** Types one char at a time at every caret, replacing selections; each char is its own command. Into the focused text field or input, if any. */
  private fun type(text: String) {
    for (c in text) {
      val field = TextFields.focused
      if (field != null) {
        field.type(c.toString())
        continue
      }
      val input = focusedInput()
      if (input != null) {
        input.type(c.toString())
        continue
      }
      ChangeScope.transact {
        // the typed char cancels the editor's sagas that stop on typing, in the char's own transaction
        EditorSagas.cancel(editor, typing = true)
        val document = editor.document
        val command = document.startCommand(this, user, TypeUndoGroupKey.toAttributes(), editor)
        for (caret in editor.multiCaret.carets.sortedByDescending { it.offset }) {
          val view = document.text.view()
          val sel = caret.selection
          document.mutate(this, fleet.util.openmap.BoundedOpenMap.empty()) {
            applyOperation(view.replaceOperation(sel.start.toInt(), sel.end.toInt(), c.toString()))
          }
        }
        command.close()
      }
      runTypingHooks(TypingEventArgumentsProvider(editor, c.toString()))
      runBlocking { host.contributed<HackyRenamer>("hackyRenamer").forEach { it.scheduleRenameIfNeeded(editor, c.toString()) } }
      memorize(EditorCommandType.TYPING)
    }
    settle()
  }

  private fun perform(action: Action, extra: Map<DataKey<*>, Any?> = emptyMap(), quiet: Boolean = false): Boolean {
    val job = SupervisorJob(pluginScope.coroutineContext[Job])
    val performed = action.perform(context(extra), CoroutineScope(pluginScope.coroutineContext + job))
    if (!performed && !quiet) println("${action.id} does not apply here")
    job.complete()
    settle()
    return performed
  }

  /**
   * A click at [offset]: a plain click on a fold expands it; with ctrl or alt it goes to the
   * actions bound to following a link, with the clicked offset and the modifiers, each passing it
   * on or taking it; a plain click elsewhere, or one that no action takes, moves the caret.
   */
  private fun click(offset: Long, modifiers: String) {
    if (modifiers.isEmpty() && expandFoldAt(editor, offset)) {
      settle()
      println("expanded the fold at $offset")
      return
    }
    if (modifiers.isNotEmpty()) {
      val extra = mapOf<DataKey<*>, Any?>(
        EditorDataKeys.targetOffset to editor.document.asDocument().captureOffset(offset),
        CommonDataKeys.keyboardModifiers to PointerKeyboardModifiers(isCtrlPressed = modifiers == "ctrl", isAltPressed = modifiers == "alt"),
      )
      val bound = actions.filter { CommonTrigger.FollowHyperLink in it.present(context(extra)).second }
      if (bound.any { it.present(context(extra)).first.callback != null && perform(it, extra, quiet = true) }) return
    }
    setCarets(CaretPosition(offset))
  }

  /**
   * The pointer rests at [offset] (with ctrl or alt held): the hover handlers hear of it, with the
   * markup there and whether the modifiers select links; the links they find are underlined.
   */
  private fun hover(offset: Long, modifiers: String) {
    val editor = editor
    hoveredLinks = emptyList()
    val keyboardModifiers = PointerKeyboardModifiers(isCtrlPressed = modifiers == "ctrl", isAltPressed = modifiers == "alt")
    val intervals = DocumentMarkupEntity.all().filter { it.document == editor.document }.flatMap { it.intervals?.query(offset, offset).orEmpty() } +
                    editor.layout?.editorMarkup?.intervals?.query(offset, offset).orEmpty()
    val hyperLink = host.contributed<(PointerKeyboardModifiers) -> HoverableKind?>("hyperlinkSelector").any { it(keyboardModifiers) == HoverableKind.HyperLink }
    val point = TextViewport(editor).offsetToPoint(offset) ?: return
    val data = EditorHoverData(offset, point, intervals, false, keyboardModifiers, hyperLink)
    val job = SupervisorJob(pluginScope.coroutineContext[Job])
    for (handler in host.contributed<EditorHoverHandler>("hoverHandler")) {
      CoroutineScope(pluginScope.coroutineContext + job).launch { handler(editor, data) { links -> hoveredLinks = links } }
    }
    job.complete()
    settle()
  }

  /** The links under the pointer, as the last hover found them. */
  private var hoveredLinks: List<andel.intervals.Interval<Long, MarkupData>> = emptyList()

  /** Keys while the places view has the focus: move between its places, go to one, close it. */
  private fun placesKey(trigger: CommonTrigger): Boolean {
    val view = PlacesViews.shown?.takeIf { PlacesViews.focused } ?: return false
    when (trigger) {
      CommonTrigger.FocusNext -> view.selected = minOf(view.selected + 1, view.places.places.lastIndex)
      CommonTrigger.FocusPrev -> view.selected = maxOf(view.selected - 1, 0)
      CommonTrigger.Confirm -> choosePlace(view.selected)
      CommonTrigger.Cancel -> PlacesViews.shown = null
      else -> return false
    }
    return true
  }

  private fun choosePlace(index: Int) {
    val place = PlacesViews.shown?.places?.places?.getOrNull(index) ?: return
    openPlace(place)
  }

  /** The places view's scope button: the view asks the action to search again in [scope]. */
  private fun chooseScope(scope: SearchScope) {
    val places = PlacesViews.shown?.places ?: return
    val action = actions.firstOrNull { it.id == PlacesActionId.changeSearchScope } ?: return
    perform(action, mapOf<DataKey<*>, Any?>(PlacesInteractiveDataKeys.placesEntity to places, PlacesInteractiveDataKeys.desiredSearchScope to scope))
  }

  /**
   * Presses the shortcut of [trigger]: the actions that the focused editor's popup, or a drawn
   * popup that takes the focus, offers (the popup is drawn to find them) come before the registered ones, and the keys of
   * a list in the popup after them; Cancel that the popup does not take closes the latest popup that has the focus. Performed
   * from a component, its action sees what the component's context [extra] adds.
   */
  private fun key(trigger: CommonTrigger, extra: Map<DataKey<*>, Any?> = emptyMap()) {
    if (focusedInput()?.press(trigger) == true) return settle()
    // the host closes the latest dialog that Cancel closes
    if (trigger == CommonTrigger.Cancel && ShownDialogs.close(CloseOn.CANCEL)) return
    val popups = popupsOf(editor, renderers)
    // the keys of a list in a popup (its cursor's moves, its choice) come after the editor's own actions (a live snippet's jumps)
    var listKey: (() -> Boolean)? = null
    if (popups.isNotEmpty() || noria.ui.components.FocusablePopups.open.get() > 0) {
      drawingOf(editor)
      val popupContext = ActionContext(context(extra).values + popups.map { EditorDataKeys.editorPopup to it.first }.takeLast(1))
      val (keys, own) = ContextActions.active.filter { trigger in it.present(popupContext).second && it.present(popupContext).first.callback != null }
        .partition { it.id.id.startsWith(ComposedLists.KEYS) }
      val offered = own.firstOrNull()
      if (offered != null && perform(offered, popupContext.values, quiet = true)) return
      listKey = keys.firstOrNull()?.let { key -> { perform(key, popupContext.values, quiet = true) } }
    }
    // Cancel that no action of the popup took closes the latest popup that has the focus
    if (trigger == CommonTrigger.Cancel) focusTakingPopups().lastOrNull()?.let { popup -> ChangeScope.transact { popup.close(this) }; return settle() }
    val bound = actions.filter { trigger in it.present(context(extra)).second }
    val action = bound.firstOrNull { it.present(context(extra)).first.callback != null }
    if (action != null) perform(action, extra) else if (listKey?.invoke() != true) println("no action for $trigger")
  }

  private fun save() {
    val document = editor.document
    val file = document.documentFile ?: throw IllegalStateException("the document has no file")
    File(document.file.path).writeText(document.text.toString())
    println("saved ${document.file.path}")
    val job = SupervisorJob(pluginScope.coroutineContext[Job])
    runBlocking(job) {
      host.contributed<AsyncOnSaveEventHandler>("onSaveHandler").forEach { it.onAfterDocumentSaved(OnSaveCommand(document, file)) }
    }
    job.complete()
  }

  /**
   * Lets the work that the commands started finish (up to ten seconds): the plugins' tasks, the
   * transactions, the backend's calls and analyses and the workers' reactions to them, until none
   * is in flight on the kernel's dispatchers. Work that waits on the user (in a popup) or on a new
   * version of the database has settled. Then the drawn popups follow the database, as the host's UI does.
   */
  private fun settle() {
    waitForWork()
    lastDrawing?.refresh()
  }

  private fun waitForWork() = fleet.kernel.Work.awaitSettled(10_000)

  private fun printText() {
    val text = editor.document.text.toString()
    val caret = editor.multiCaret.primaryCaret.offset.toInt()
    print(text.substring(0, caret) + "|" + text.substring(caret))
  }

  /** The folds and postlines of [editor], each drawn by the renderer of its data. */
  private fun layoutPartsOf(editor: EditorEntity): List<Pair<Any, @Composable NoriaContext.() -> Unit>> {
    val markup = editor.layout?.editorMarkup ?: return emptyList()
    return markup.folds.asIterable().mapNotNull { fold -> rendererOf(foldRenderers, fold.data)?.let { fold to it } } +
           markup.postlines.mapNotNull { postline -> rendererOf(postlineRenderers, postline.data)?.let { postline to it } }
  }

  /** The inlays, interlines and postlines of the markup layers of [editor]'s document, each drawn by the renderer of its data. */
  private fun layerPartsOf(editor: EditorEntity): List<Pair<Any, @Composable NoriaContext.() -> Unit>> {
    val layers = DocumentMarkupEntity.all().filter { it.document == editor.document }
    return layers.flatMap { layer ->
             (layer.interlines?.asIterable() ?: emptyList()).mapNotNull { i -> rendererOf(interlineRenderers, i.data)?.let { i to it } } +
             // an inlay is as high as an editor line
             (layer.inlays?.asIterable() ?: emptyList()).mapNotNull { i ->
               rendererOf(inlayRenderers, i.data)?.let { render ->
                 val line: @Composable NoriaContext.() -> Unit = { androidx.compose.foundation.layout.Box(androidx.compose.ui.Modifier.height(16.dp)) { render() } }
                 i to line
               }
             } +
             (layer.postlines?.asIterable() ?: emptyList()).mapNotNull { i -> rendererOf(postlineRenderers, i.data)?.let { i to it } }
           }
  }

  @Suppress("UNCHECKED_CAST")
  private fun rendererOf(renderers: List<DataRenderer<*>>, data: Any): (@Composable NoriaContext.() -> Unit)? {
    val renderer = renderers.firstOrNull { it.type.isInstance(data) } as DataRenderer<Any>? ?: return null
    return { renderer.render(this, data) }
  }

  private fun print(s: String) {
    out.append(s).append('\n')
  }

  private val renderers: List<EntityRenderer<*>> get() = host.contributed<EntityRenderer<*>>("renderer")
  private var lastDrawing: Drawing? = null

  private val inlayRenderers: List<DataRenderer<*>> get() = host.contributed<DataRenderer<*>>("inlayRenderer")

  /** The live drawing of [editor]: made when it is first drawn, then drawn again with the current database. */
  private fun drawingOf(editor: EditorEntity): Drawing {
    val drawing = lastDrawing?.takeIf { it.editor == editor } ?: run {
      lastDrawing?.close()
      draw(editor, { popupsOf(editor, renderers) }, context(), pluginScope, { layoutPartsOf(editor) }, views = {
        GotoPanels.open?.let { panel -> panel.Content(onChoose = { panel.choose(it) }) }
        PlacesViews.shown?.let { view -> PlacesViewContent(view, onScope = ::chooseScope, onPlace = ::choosePlace) }
        for (dialog in ShownDialogs.dialogs) dialogRendererOf(dialog)?.invoke(LocalNoriaContext.current)
      }, layers = { layerPartsOf(editor) + problemsPartOf(editor) })
    }
    lastDrawing = drawing
    drawing.refresh()
    return drawing
  }

  private val problemsParts = mutableMapOf<EditorEntity, @Composable NoriaContext.() -> Unit>()

  /** The problems view of [editor] (its analysis status, and the problems list when open) as the registered renderer draws it: the host calls it for each editor. */
  private fun problemsViewOf(editor: EditorEntity): (@Composable NoriaContext.() -> Unit)? {
    val renderer = ProblemsViewRendererEntity.all().firstOrNull()?.renderer ?: return null
    return problemsParts.getOrPut(editor) {
      val parameters = ProblemsViewParams(editor, requestEditorFocus = { focused = editor })
      return@getOrPut { with(renderer) { render(parameters) } }
    }
  }

  /** The problems view of [editor] as a part of a drawing: it keeps its UI state from one drawing to the next. */
  private fun problemsPartOf(editor: EditorEntity): List<Pair<Any, @Composable NoriaContext.() -> Unit>> =
    problemsViewOf(editor)?.let { listOf(("problems view" to editor) to it) } ?: emptyList()

  private var problemsDrawing: Drawing? = null
  private val problemsTexts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

  /** What the problems view of [editor] shows once its background work has settled: drawn again until it shows the same twice. */
  private fun problemsViewShows(editor: EditorEntity): String? {
    val part = problemsViewOf(editor) ?: return null
    val drawing = problemsDrawing?.takeIf { it.editor == editor } ?: run {
      problemsDrawing?.close()
      val marked: @Composable NoriaContext.() -> Unit = {
        androidx.compose.runtime.CompositionLocalProvider(noria.LocalShownMarks provides true) { part() }
      }
      draw(editor, { emptyList() }, context(), pluginScope, texts = problemsTexts, layers = { listOf(editor to marked) })
    }
    problemsDrawing = drawing
    // the same texts three rounds in a row (a delayed part shows after 300 ms)
    var last: List<String>? = null
    var same = 0
    repeat(30) {
      problemsTexts.clear()
      noria.ShownTextsRound.intValue++
      drawing.refresh()
      val now = problemsTexts.toList()
      same = if (now == last) same + 1 else 0
      if (same == 3) return now.joinToString(" · ")
      last = now
      Thread.sleep(150)
    }
    return last?.joinToString(" · ")
  }

  /** `show problems`: what the focused editor's problems view shows (its analysis status, and the list when open), and the status it gives UI tests. */
  private fun showProblemsView() {
    problemsViewShows(editor)?.let { println("problems view shows: $it") }
    noria.ui.core.TestData.values["editor.analysis.status"]?.let { println("analysis status: $it") }
    WindowManager.current.clipboardContent?.let { println("clipboard: $it") }
  }

  /** Draws the focused editor's popups, folds, postlines, lines with inlays, the Go To panel and the places view into [path] as PNG. */
  private fun render(path: String) {
    drawingOf(editor).save(File(path))
    println("rendered $path")
    DocumentMarkupEntity.all().filter { it.document == editor.document }.flatMap { it.inlays?.asIterable() ?: emptyList() }
      .filter { inlay -> inlayRenderers.any { it.type.isInstance(inlay.data) } }.sortedBy { it.from }
      .forEach { println("drew inlay ${it.data::class.simpleName} at ${it.from}") }
  }

  /** Registers, as a language plugin would, the snippets of a JSON file for a language (else the focused document's). */
  private fun registerSnippets(arg: String) {
    val path = arg.substringBefore(' ')
    val language = arg.substringAfter(' ', "").trim().ifEmpty { null }?.let(::LanguageId)
                   ?: focused?.document?.languageId ?: LanguageId("kotlin")
    val snippets = readSnippetsFromJson(File(path).readBytes())
    otherPlugins.snippets(language, snippets)
    println("registered ${snippets.size} snippets for $language")
  }

  /** Makes a call that another plugin or the host makes into the plugin, as that caller would, with what the user gives; says what it did. */
  private fun callAsOtherPart(name: String, arg: String): String {
    val args = arg.split(' ').filter { it.isNotEmpty() }
    val done = when (name) {
      // a language plugin's on-type formatting, which asks once the editor's start (its formatting queue) has settled
      "reformat-range" -> {
        settle()
        runBlocking { requestReformat(editor, TextRange(offsetOf(args[0]), offsetOf(args[1]))) }
        "asked to reformat $arg"
      }
      // a plugin that keeps the backend's indent settings to itself, or that needs them synced
      "indent-sync" -> runBlocking { if (arg == "off") disableIndentationSettingsSync() else forceEnableIndentationSettingsSync() }.let { "indent settings sync: $arg" }
      "formatter" -> otherPlugins.registerThirdPartyFormatter(args[0], CommandFormatter(arg.substringAfter(' '))).let { "registered formatter ${args[0]}" }
      "boring-formatter" -> otherPlugins.registerBoringFormatter(NoLineBreaks, BracketIndenter, LanguageId(arg)).let { "registered a boring formatter for $arg" }
      "snippets-provider" -> otherPlugins.externalSnippetsProvider(JsonFileSnippetsProvider(File(arg))).let { "registered a provider of the snippets of $arg" }
      "local-completion" -> otherPlugins.localCompletion(args[0], WordsContributor(args.drop(1))).let { "registered local completion ${args[0]}" }
      "completion-checker" -> ChangeScope.transact { addCompletionServicesChecker(ServicesCountChecker(arg.toInt()) { println(it) }) }.let { "registered a check of at most $arg completion services" }
      // a plugin that found declarations of a name in the open files
      "goto-declarations" -> DocumentEntity.all().sortedBy { it.file.path }
        .mapNotNull { document -> declarationOf(document.text.toString(), arg)?.let { SymbolDefinition(arg, LocationInFile(document.file, it)) } }
        .also { runBlocking { performGotoPrecomputedSymbols(pluginScope, context(), "Declarations of '$arg'", it) } }.let { "declarations of $arg: ${it.size}" }
      else -> renameOrMoveFile(name == "rename-file", args[0], args[1])
    }
    settle()
    return done
  }

  /**
   * Renames a file ([to] is its new name) or moves it (into the folder [to]) as the host does: the
   * edits that the plugin computes for it go to the open documents in one undo step, then the file
   * and its document move.
   */
  private fun renameOrMoveFile(rename: Boolean, path: String, to: String): String {
    val file = File(path).absoluteFile
    val target = if (rename) File(file.parentFile, to) else File(File(to).absoluteFile, file.name)
    val service = FindRenameMoveServiceLookup(SharedProjectRootEntity.all().single()).single()
    val diff = runBlocking {
      if (rename) computeRenameSideEffect(service, FileAddress.of(file.path), to)
      else computeMoveSideEffect(service, listOf(FileAddress.of(file.path)), FileAddress.of(target.parent))
    }
    target.parentFile.mkdirs()
    check(file.renameTo(target)) { "could not move $path to $target" }
    ChangeScope.transact {
      for ((address, operation) in diff.edits) {
        val document = entity(DocumentEntity.UidAttr, address.toString()) as DocumentEntity? ?: continue
        val command = document.startCommand(this, user, UndoGroupAttributes(RefactoringUndoGroupKey(file.path, if (rename) "Rename File" else "Move File")))
        document.mutate(this, fleet.util.openmap.BoundedOpenMap.empty()) { applyDiff(operation) }
        command.close()
      }
      (entity(DocumentEntity.UidAttr, file.path) as DocumentEntity?)?.let { document ->
        document[DocumentEntity.UidAttr] = target.path
        document[DocumentEntity.FileAttr] = FileDescriptor(target.path)
        document.documentFile?.let { it[DocumentFileEntity.FileAddressAttr] = FileDescriptor(target.path) }
      }
    }
    val edited = diff.edits.keys.map { File(it.toString()).let { edited -> if (edited == file) target else edited }.name }.sorted()
    return "${if (rename) "renamed" else "moved"} $path to $to; edited: ${edited.ifEmpty { listOf("none") }.joinToString()}"
  }

  private var shownEvents = 0

  /** The usage-statistics events logged since the last `events`. */
  private fun events() {
    val logged = EventLog.logged.toList()
    for (event in logged.drop(shownEvents)) println("event $event")
    shownEvents = logged.size
  }

  /** The dialog as the renderer registered for its key draws it. */
  @Suppress("UNCHECKED_CAST")
  private fun dialogRendererOf(dialog: DialogEntity<*>): (@Composable NoriaContext.() -> Unit)? {
    val renderer = host.contributed<DialogRenderer<*>>("dialogRenderer").firstOrNull { it.key == dialog.key } as DialogRenderer<com.jetbrains.rhizomedb.Entity>? ?: return null
    return { renderer.render(this, dialog as DialogEntity<com.jetbrains.rhizomedb.Entity>, androidx.compose.ui.Modifier) }
  }

  private fun show() {
    val notifications = Notifications.shown.toList()
    for (n in notifications.drop(shownNotifications)) println("notification [${n.category.name}] ${n.title}: ${n.message}")
    shownNotifications = notifications.size
    Dialogs.shown.forEach { println("dialog: $it") }
    for (dialog in ShownDialogs.dialogs) println("dialog ${dialog.key}: ${dialogRendererOf(dialog)?.let { shownTexts(it) } ?: dialog.userEntity}")
    focused?.let { editor ->
      // the editor's own highlights (links under the pointer, placeholders, ...)
      val text = editor.document.text.toString()
      editor.layout?.editorMarkup?.intervals?.asIterable()?.let { own -> highlightLines(own, text).forEach { println(it) } }
      // the ghost text that the editor shows
      for (edits in entities(EditorComponentEntity.editorAttr, editor).filterIsInstance<SpeculativeEditsEntity>()) {
        for ((offset, ghost) in edits.insertions) println("ghost text at $offset: \"${ghost.replace("\n", "\\n")}\"")
      }
      for ((popup, renderer) in popupsOf(editor, renderers)) {
        val attributes = popup.attributeValues().filterKeys { it !in setOf("editor", "anchor", "point") }
        println("popup ${popup::class.simpleName}: " + attributes.entries.joinToString(", ") { "${it.key}=${it.value}" })
        // what the popup's renderer shows
        if (renderer != null) shownTexts({ renderer.render(this, popup) }, settled = true).takeIf { it.isNotEmpty() }?.let { println("  shows: $it") }
      }
      // the editors of local documents (a popup's preview) that are left
      for (local in fleet.frontend.navigation.LocalDocumentEntity.all()) {
        println("local editor${local.location?.let { " of ${it.fileAddress.path.name}" }.orEmpty()}: ${local.document.text.lineCount} lines")
      }
    }
    focused?.layout?.let { layout ->
      val focus = (layout.editorFocusPlace as? EditorFocusPlace.Fold)?.fold
      for (fold in layout.editorMarkup.folds.asIterable()) {
        val part = rendererOf(foldRenderers, fold.data)
        println("fold ${fold.from}..${fold.to} ${fold.data::class.simpleName}${if (fold.data == focus) " (focused)" else ""}: ${part?.let { shownTexts(it) } ?: fold.data}")
      }
      for (postline in layout.editorMarkup.postlines) {
        val line = layout.editor.document.text.toString().take(postline.anchor.offset.toInt()).count { it == '\n' } + 1
        val part = rendererOf(postlineRenderers, postline.data)
        println("postline below line $line ${postline.data::class.simpleName}: ${part?.let { shownTexts(it) } ?: postline.data}")
      }
    }
    focused?.let { editor ->
      for (view in ProblemsViewEntity.all().filter { it.editor == editor }) {
        val problems = DocumentMarkupEntity.all().filter { it.document == editor.document }
          .flatMap { markup -> markup.attributeValues().values.filterIsInstance<Intervals<*, *>>().flatMap { it.asIterable() } }
          .mapNotNull { it.data as? Problem }
        val atCaret = problems.firstOrNull { it.id == view.selectedProblemId }?.description
        println("problems view${if (view.closing) " (closing)" else ""}: filters ${view.filters.sorted()}, problem at caret: ${atCaret ?: "none"}")
      }
      val text = editor.document.text.toString()
      for (link in hoveredLinks) println("hovered link ${link.from}-${link.to}: ${text.substring(link.from.toInt(), link.to.toInt())}")
    }
    OpenedViews.opened.forEach { println("opened view: $it") }
    WindowManager.current.openedUrls.forEach { println("opened url: $it") }
    PlacesViews.shown?.let { println(it.describe()) }
    GotoPanels.open?.let { println(it.describe()) }
    focused?.let { editor ->
      val text = editor.document.text.toString()
      fun lineOf(offset: Long) = text.take(offset.toInt()).count { it == '\n' } + 1
      // Each markup layer of the document; a named one (the daemon's analysis, the usages under the caret) under its name.
      for (markup in DocumentMarkupEntity.all().filter { it.document == editor.document }) {
        val name = markup[DocumentMarkupEntity.debugNameAttr]
        val indent = if (name == null) "" else "  "
        val lines = mutableListOf<String>()
        lines += highlightLines(markup.intervals?.asIterable() ?: emptyList(), text)
        // The problems that the layer holds (the editor marks them in its gutter and scrollbar).
        for (interval in markup.attributeValues().values.filterIsInstance<Intervals<*, *>>().flatMap { it.asIterable() }.filter { it.data is Problem }) {
          val problem = interval.data as Problem
          lines += "problem ${interval.from}-${interval.to} ${problem.severity}: ${problem.description}"
        }
        for (inlay in markup.inlays?.asIterable() ?: emptyList()) {
          val part = rendererOf(inlayRenderers, inlay.data)
          lines += "inlay ${inlay.from} ${inlay.data::class.simpleName}: ${part?.let { shownTexts(it) } ?: inlay.data}"
        }
        for (interline in markup.interlines?.asIterable() ?: emptyList()) {
          val above = interline.data.binding == andel.lines.Interline.Binding.AboveLine
          val part = rendererOf(interlineRenderers, interline.data)
          lines += "interline ${if (above) "above line ${lineOf(interline.from)}" else "below line ${lineOf(interline.to)}"} ${interline.data::class.simpleName}: ${part?.let { shownTexts(it) } ?: interline.data}"
        }
        for (postline in markup.postlines?.asIterable() ?: emptyList()) {
          val part = rendererOf(postlineRenderers, postline.data)
          lines += "postline below line ${lineOf(postline.to)} ${postline.data::class.simpleName}: ${part?.let { shownTexts(it) } ?: postline.data}"
        }
        if (name != null && lines.isNotEmpty()) println("markup $name:")
        lines.forEach { println(indent + it) }
      }
    }
  }

}

/** Highlights as `show` prints them: range, the text they cover, their look and kind; markup without a look is left out. */
internal fun highlightLines(intervals: Iterable<andel.intervals.Interval<*, noria.model.components.editor.MarkupData>>, text: String): List<String> =
  intervals.filter { it.data.attributesKey() != null }
    .sortedWith(compareBy({ it.from }, { it.to }, { it.data.priority }))
    .map { "highlight ${it.from}-${it.to} \"${text.substring(it.from.toInt(), it.to.toInt())}\" ${it.data.attributesKey()} ${it.data::class.simpleName}" }

fun main(args: Array<String>) {
  val shell = Shell()
  for (path in args) kotlin.io.print(shell.run("open $path"))
  while (true) {
    val line = readLine() ?: break
    if (line.trim() == "quit") break
    kotlin.io.print(shell.run(line))
    System.out.flush()
  }
  kotlin.system.exitProcess(0)
}

/** Where the shell's editors would draw their text: a monospaced grid of 8 by 16 pixels a char. */
private class TextViewport(private val editor: EditorEntity) : IEditorViewport {
  override fun offsetToPoint(offset: Long): androidx.compose.ui.geometry.Offset? {
    val text = editor.document.text.toString()
    if (offset < 0 || offset > text.length) return null
    val before = text.substring(0, offset.toInt())
    return androidx.compose.ui.geometry.Offset((before.length - before.lastIndexOf('\n') - 1) * 8f, before.count { it == '\n' } * 16f)
  }
}

/** The Kotlin plugin's part in completion sorting: the common features of items and of items with their session. */
object KotlinCompletionFeatures : fleet.frontend.code.completion.sorting.CompletionFeaturesMetaProvider {
  override fun getProviderId(): String = "kotlin"
  override fun getSessionFeatureProviders(): List<fleet.frontend.code.completion.sorting.CompletionSessionFeatureProvider> = emptyList()
  override fun getItemFeatureProviders(): List<fleet.frontend.code.completion.sorting.CompletionItemFeatureProvider> =
    listOf(fleet.frontend.code.completion.sorting.common.CommonCompletionItemFeatureProvider)
  override fun getItemAndSessionFeatureProviders(): List<fleet.frontend.code.completion.sorting.CompletionItemAndSessionFeatureProvider> =
    listOf(fleet.frontend.code.completion.sorting.common.CommonCompletionItemAndSessionFeatureProvider)
}
