/*
 * The start: a shell that plays the host's part. It starts the host stand-ins, loads the real
 * CodePlugin into them, attaches the language-backend stand-in, opens the files given on the
 * command line, then runs one command per line from standard input (see README.md).
 */
package fleet.shell

import andel.editor.Caret
import andel.editor.CaretId
import andel.editor.CaretPosition
import andel.editor.MultiCaret
import andel.undo.TypeUndoGroupKey
import andel.text.textLine
import andel.text.replaceOperation
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.DbHolder
import com.jetbrains.rhizomedb.entity
import fleet.api.FileDescriptor
import fleet.api.workspace.document.LanguageId
import fleet.backend.BackendFormatter
import fleet.backend.BackendParameterInfo
import fleet.frontend.editor.commitDocumentComponents
import fleet.protocol.code.parameterInfo.ParameterInfoApi
import kotlinx.coroutines.launch
import noria.model.ActionPerformerKey
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentEntity.Companion.newDocument
import fleet.common.document.DocumentFileEntity
import fleet.common.document.EditorEntity
import fleet.common.document.documentFile
import fleet.common.document.mutate
import fleet.common.document.startCommand
import fleet.common.document.undo
import fleet.common.settings.SettingsStore
import fleet.common.smartMode.SmartMode
import fleet.common.smartMode.SmartModeState
import fleet.common.topology.Service
import fleet.common.topology.ServiceProviderEntity.Companion.newProvider
import fleet.common.topology.Services
import fleet.common.user.UserEntity
import fleet.frontend.code.CodePlugin
import fleet.frontend.code.formatter.api.registerFormattingThroughFormatterApi
import fleet.frontend.document.AsyncOnSaveEventHandler
import fleet.frontend.document.OnSaveCommand
import fleet.frontend.editor.EditorSagas
import fleet.frontend.editor.multiCaret
import fleet.frontend.navigation.OpenedViews
import fleet.frontend.notifications.Notifications
import fleet.frontend.smartMode.Dialogs
import fleet.kernel.plugins.ContributionScope
import com.jetbrains.rhizomedb.attributeValues
import fleet.frontend.editor.actions.TypingEventArgumentsProvider
import fleet.frontend.editor.actions.runTypingHooks
import fleet.frontend.editor.components.EntityRenderer
import fleet.kernel.plugins.LoadedPlugins
import fleet.backend.BackendHostFormatters
import fleet.protocol.code.formatter.WsFormatterApi
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.formatter.FormatterApi
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import noria.model.Action
import noria.model.ActionContext
import noria.model.CommonTrigger
import java.io.File
import fleet.api.FileAddress
import fleet.common.document.languageId
import fleet.common.fs.WorkspaceRootEntity
import fleet.frontend.InlayRenderer
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.layout
import com.jetbrains.rhizomedb.entities
import fleet.common.document.DocumentComponentEntity
import fleet.frontend.code.snippets.readSnippetsFromJson
import fleet.frontend.code.snippets.snippets
import fleet.frontend.editor.EditorLayoutEntity.Companion.newLayout
import fleet.frontend.editor.expandFoldAt
import noria.model.components.editor.EditorDataKeys

class Shell {
  private val out = StringBuilder()
  private val pluginScope = PluginScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e ->
    System.err.println("ERROR in plugin work: $e")
  })
  private val host = ContributionScope(pluginScope)
  /** Where other plugins (a language plugin, a formatter plugin) contribute to this one. */
  val otherPlugins = ContributionScope(pluginScope)
  private val user: UserEntity
  private var focused: EditorEntity? = null
  private var pending: Job = Job().apply { complete() }
  private var shownNotifications = 0
  val backendFormatter = BackendFormatter()

  init {
    // A new host: the previous one's plugin stops, and the database, settings and what was shown start empty.
    last?.pluginScope?.coroutineContext?.get(Job)?.cancel()
    last = this
    DbHolder.current.value = DB.empty
    SettingsStore.values.value = emptyMap()
    Notifications.shown.clear()
    Dialogs.shown.clear()
    OpenedViews.opened.clear()
    user = ChangeScope.transact { new(UserEntity) { it[UserEntity.NameAttr] = "user" } }
    val backend = ChangeScope.transact { newProvider("language backend") }
    Services.offer(FormatterApi, Service<FormatterApi>(backendFormatter, backend))
    Services.offer(WsFormatterApi, Service<WsFormatterApi>(BackendHostFormatters(), backend))
    Services.offer(ParameterInfoApi, Service<ParameterInfoApi>(BackendParameterInfo(), backend))
    SmartMode.state.value = SmartModeState.RUNNING
    // The workspace is the directory that the shell runs in.
    ChangeScope.transact { new(WorkspaceRootEntity) { it[WorkspaceRootEntity.DirAddressAttr] = FileAddress.of(File("").absolutePath) } }
    pluginScope.launch { commitDocumentComponents() }
    LoadedPlugins.scopes[CodePlugin] = pluginScope
    with(CodePlugin()) { host.load(pluginScope) }
    // The language plugin's part: its files are formatted through the backend's FormatterApi.
    otherPlugins.registerFormattingThroughFormatterApi(LanguageId("kotlin"), LanguageId("java"))
  }

  private fun println(s: Any?) {
    out.append(s).append('\n')
  }

  private val editor: EditorEntity get() = focused ?: throw IllegalStateException("no editor is open")

  private val actions: List<Action> get() = host.contributed<Action>("action")

  private fun context() = ActionContext(buildMap {
    focused?.let { put(EditorEntity.TYPE, it) }
    put(ActionPerformerKey, { trigger: CommonTrigger -> key(trigger) })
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
        "caret" -> setCarets(offsetOf(arg).let { CaretPosition(it) })
        "select" -> arg.split(' ').map(::offsetOf).let { (from, to) -> setCarets(CaretPosition(to, from, to)) }
        "type" -> type(unescape(rawArg))
        "action" -> perform(actions.firstOrNull { it.id.id == arg } ?: throw IllegalArgumentException("no action $arg"))
        "actions" -> actions.filter { it.present(context()).first.callback != null }.forEach { println("${it.id} ${it.name}") }
        "key" -> key(CommonTrigger.valueOf(arg))
        "snippets" -> registerSnippets(arg)
        "click" -> offsetOf(arg.substringBefore(' ')).let { offset ->
          if (expandFoldAt(editor, offset)) { settle(); println("expanded the fold at $offset") } else println("nothing to click at $offset")
        }
        "set" -> { SettingsStore.set(arg.substringBefore(' '), arg.substringAfter(' ')); println("${arg.substringBefore(' ')} = ${arg.substringAfter(' ')}") }
        "save" -> save()
        "undo", "redo" -> ChangeScope.transact { undo(editor.document, redo = name == "redo") }.also { if (!it) println("nothing to $name") }
        "wait" -> settle()
        "text" -> printText()
        "show" -> show()
        "render" -> render(arg)
        "press" -> arg.split(' ').map { it.toFloat() }.let { (x, y) ->
          val drawing = lastDrawing ?: throw IllegalStateException("nothing rendered yet")
          drawing.press(x, y)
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

  private fun open(path: String) {
    val file = File(path)
    val descriptor = FileDescriptor(file.absolutePath)
    focused = ChangeScope.transact {
      val document = entity(DocumentEntity.UidAttr, descriptor.path) as DocumentEntity?
                     ?: newDocument(descriptor, file.readText(), file.canWrite()).also { document ->
                       new(DocumentFileEntity) { it[DocumentFileEntity.FileAddressAttr] = descriptor; it[DocumentFileEntity.DocumentAttr] = document }
                     }
      new(EditorEntity) {
        it[EditorEntity.DocumentAttr] = document
        it[EditorEntity.UserAttr] = user
        it[EditorEntity.CaretsAttr] = MultiCaret(listOf(Caret(CaretPosition(0), CaretId("primary"))), CaretId("primary"))
      }.also { newLayout(it) }
    }
    println("opened $path")
  }

  /** An offset, or LINE:COL counted from 1. */
  private fun offsetOf(s: String): Long {
    if (':' !in s) return s.toLong()
    val (line, col) = s.split(':').map { it.toInt() }
    return editor.document.text.view().textLine(line - 1).fromChar + col - 1
  }

  private fun setCarets(position: CaretPosition) = ChangeScope.transact {
    val mc = editor.multiCaret
    editor[EditorEntity.CaretsAttr] = mc.copy(carets = listOf(Caret(position, mc.primaryCaretId)))
  }

  private fun unescape(s: String) = s.replace("\\n", "\n").replace("\\t", "\t")

  /** Types one char at a time at every caret, replacing selections; each char is its own command. */
  private fun type(text: String) {
    for (c in text) {
      EditorSagas.cancel(editor, typing = true)
      ChangeScope.transact {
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
    }
    settle()
  }

  private fun perform(action: Action, context: ActionContext = context(), quiet: Boolean = false): Boolean {
    val job = SupervisorJob(pluginScope.coroutineContext[Job])
    val performed = action.perform(context, CoroutineScope(pluginScope.coroutineContext + job))
    if (!performed && !quiet) println("${action.id} does not apply here")
    job.complete()
    pending = job
    settle()
    return performed
  }

  /**
   * Presses the shortcut of [trigger]: the actions that the focused editor's popup offers (the
   * popup is drawn to find them) come before the registered ones.
   */
  private fun key(trigger: CommonTrigger) {
    val popups = popupsOf(editor, renderers)
    if (popups.isNotEmpty()) {
      val drawing = draw(popups, context(), pluginScope)
      try {
        val popupContext = ActionContext(context().values + (EditorDataKeys.editorPopup to popups.last().first))
        val offered = drawing.contextActions.firstOrNull { trigger in it.present(popupContext).second && it.present(popupContext).first.callback != null }
        if (offered != null && perform(offered, popupContext, quiet = true)) return
      } finally {
        drawing.close()
      }
    }
    val bound = actions.filter { trigger in it.present(context()).second }
    val action = bound.firstOrNull { it.present(context()).first.callback != null }
    if (action == null) println("no action for $trigger") else perform(action)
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

  /** Lets the work that the last command started finish (up to ten seconds), then the workers react. */
  private fun settle() = runBlocking {
    withTimeoutOrNull(10_000) { pending.join() }
    Thread.sleep(100)
  }

  private fun printText() {
    val text = editor.document.text.toString()
    val caret = editor.multiCaret.primaryCaret.offset.toInt()
    print(text.substring(0, caret) + "|" + text.substring(caret))
  }

  private fun print(s: String) {
    out.append(s).append('\n')
  }

  private val renderers: List<EntityRenderer<*>> get() = host.contributed<EntityRenderer<*>>("renderer")
  private var lastDrawing: Drawing? = null

  /** Draws the focused editor's popups into [path] as PNG. */
  private fun render(path: String) {
    lastDrawing?.close()
    val inlays = inlaysOf(editor, host.contributed<InlayRenderer<*>>("inlayRenderer"))
    val drawing = draw(popupsOf(editor, renderers), context(), pluginScope, inlays, editor.document.text.toString())
    drawing.save(File(path))
    lastDrawing = drawing
    println("rendered $path")
    inlays.forEach { (offset, inlay, _) -> println("drew inlay ${inlay::class.simpleName} at $offset") }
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

  private fun show() {
    val notifications = Notifications.shown.toList()
    for (n in notifications.drop(shownNotifications)) println("notification [${n.category.name}] ${n.title}: ${n.message}")
    shownNotifications = notifications.size
    Dialogs.shown.forEach { println("dialog: $it") }
    focused?.let { editor ->
      markupOf(editor).forEach { println(it) }
      for ((popup, _) in popupsOf(editor, renderers)) {
        val attributes = popup.attributeValues().filterKeys { it !in setOf("editor", "anchor", "point") }
        println("popup ${popup::class.simpleName}: " + attributes.entries.joinToString(", ") { "${it.key}=${it.value}" })
      }
    }
    OpenedViews.opened.forEach { println("opened view: $it") }
  }
}

/**
 * What `show` prints of the editor's markup: the highlights of its document's markup and of its own
 * layout (with the text that they cover), the document's inlays, and the editor's folds.
 */
internal fun markupOf(editor: EditorEntity): List<String> {
  val text = editor.document.text.toString()
  val markups = entities(DocumentComponentEntity.documentAttr, editor.document).filterIsInstance<DocumentMarkupEntity>()
  val highlights = (markups.flatMap { it.intervals?.asIterable() ?: emptyList() } + (editor.layout?.editorMarkup?.intervals?.asIterable() ?: emptyList()))
    .filter { it.data.attributesKey() != null }
    .sortedWith(compareBy({ it.from }, { it.to }, { it.data.priority }))
    .map { "highlight ${it.from}-${it.to} \"${text.substring(it.from.toInt(), it.to.toInt())}\" ${it.data.attributesKey()} ${it.data::class.simpleName}" }
  val inlays = markups.flatMap { it.inlays?.asIterable() ?: emptyList() }.sortedBy { it.from }.map { "inlay ${it.from} ${it.data}" }
  val folds = (editor.layout?.editorMarkup?.folds?.asIterable() ?: emptyList()).map { "fold ${it.from}-${it.to} ${it.data}" }
  return highlights + inlays + folds
}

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
