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
import fleet.backend.BackendExtract
import fleet.backend.BackendInline
import fleet.frontend.document.DocumentMarkupEntity
import fleet.protocol.code.extract.ExtractApi
import fleet.protocol.code.extract.InlineApi
import noria.ui.core.ContextActions
import fleet.frontend.editor.components.EditorPopupEntity
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import noria.model.Action
import noria.model.ActionContext
import noria.model.CommonTrigger
import java.io.File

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
  /** The work of the commands run so far that has not finished yet. */
  private val pending = java.util.concurrent.CopyOnWriteArrayList<Job>()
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
    ContextActions.active.clear()
    user = ChangeScope.transact { new(UserEntity) { it[UserEntity.NameAttr] = "user" } }
    val backend = ChangeScope.transact { newProvider("language backend") }
    Services.offer(FormatterApi, Service<FormatterApi>(backendFormatter, backend))
    Services.offer(WsFormatterApi, Service<WsFormatterApi>(BackendHostFormatters(), backend))
    Services.offer(ExtractApi, Service<ExtractApi>(BackendExtract(), backend))
    Services.offer(InlineApi, Service<InlineApi>(BackendInline(), backend))
    SmartMode.state.value = SmartModeState.RUNNING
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

  /** The registered actions, then those that the rendered popups offer. */
  private val allActions: List<Action> get() = actions + ContextActions.active

  private fun context() = ActionContext(buildMap { focused?.let { put(EditorEntity.TYPE, it) } })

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
        "action" -> perform(allActions.firstOrNull { it.id.id == arg } ?: throw IllegalArgumentException("no action $arg"))
        "actions" -> allActions.filter { it.present(context()).first.callback != null }.forEach { println("${it.id} ${it.name}") }
        "key" -> key(CommonTrigger.valueOf(arg))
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

  private fun perform(action: Action) {
    val job = SupervisorJob(pluginScope.coroutineContext[Job])
    val performed = action.perform(context(), CoroutineScope(pluginScope.coroutineContext + job))
    if (!performed) println("${action.id} does not apply here")
    job.complete()
    pending.add(job)
    settle()
  }

  private fun key(trigger: CommonTrigger) {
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

  /**
   * Lets the work that the commands started finish (up to ten seconds), then the workers react.
   * Work that waits on the user in an editor popup has settled once the database
   * stays unchanged. Then the drawn popups follow the database, as the host's UI does.
   */
  private fun settle() {
    waitForWork()
    lastDrawing?.refresh()
  }

  private fun waitForWork() = runBlocking {
    var version = -1L
    withTimeoutOrNull(10_000) {
      while (true) {
        delay(100)
        pending.removeAll { it.isCompleted }
        val now = DbHolder.current.value.version
        if (pending.isEmpty() || now == version && EditorPopupEntity.all().isNotEmpty()) break
        version = now
      }
    }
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
    val editor = editor
    val drawing = lastDrawing?.takeIf { it.editor == editor } ?: run {
      lastDrawing?.close()
      draw(editor, { popupsOf(editor, renderers) }, context())
    }
    drawing.refresh()
    drawing.save(File(path))
    lastDrawing = drawing
    println("rendered $path")
  }

  private fun show() {
    val notifications = Notifications.shown.toList()
    for (n in notifications.drop(shownNotifications)) println("notification [${n.category.name}] ${n.title}: ${n.message}")
    shownNotifications = notifications.size
    Dialogs.shown.forEach { println("dialog: $it") }
    focused?.let { editor ->
      for ((popup, _) in popupsOf(editor, renderers)) {
        val attributes = popup.attributeValues().filterKeys { it !in setOf("editor", "anchor", "point") }
        println("popup ${popup::class.simpleName}: " + attributes.entries.joinToString(", ") { "${it.key}=${it.value}" })
      }
    }
    OpenedViews.opened.forEach { println("opened view: $it") }
    focused?.let { editor ->
      val text = editor.document.text.toString()
      for (markup in DocumentMarkupEntity.all().filter { it.document == editor.document }) {
        for (interval in markup.intervals?.query(0, Long.MAX_VALUE).orEmpty()) {
          println("highlight ${interval.from}-${interval.to} ${interval.data}: ${text.substring(interval.from.toInt(), interval.to.toInt())}")
        }
      }
    }
  }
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
