/*
 * Stand-in for the language backend's daemon: it analyses a document again whenever an open
 * document or the document's shared daemon settings change, and computes its results from the
 * text: problems (an unmatched bracket is an error, a `TODO` comment a warning, a `val` that
 * nothing uses a weak warning), semantic highlights of the declarations, run marks at `fun main`,
 * parameter-name inlay hints at calls of the functions declared in the open documents, colour
 * swatches at `Color(0x...)`, suspend marks at calls of `suspend fun`s (code-vision entries with
 * nothing to show above the line), "N usages" code vision above each `fun`; and the usages of the
 * identifier at a position. Without smart mode it cannot analyse: its results are empty and never
 * finished. The quick fixes of its problems are in QuickFixes.kt; it answers for them after the
 * latency that the setting `backend.quickFixesLatencyMillis` gives (none by default), as a remote one would.
 */
package fleet.backend

import andel.text.TextRange
import com.jetbrains.rhizomedb.DbHolder
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.SymbolLocation
import fleet.common.document.DocumentEntity
import fleet.common.document.timestamp
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsStore
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.smartModeState
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.daemon.DaemonApi.Highlight
import fleet.protocol.code.daemon.DaemonStatus
import fleet.protocol.code.daemon.SharedDaemonSettingsEntity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.serializer

private const val IDENT = "[A-Za-z_][A-Za-z0-9_]*"

private val highlightIds = AtomicLong(1)

private fun documentOf(uid: String): DocumentEntity? = entity(DocumentEntity.UidAttr, uid) as DocumentEntity?

private val defaultSettings = DaemonApi.DaemonSettings(semanticHighlighting = true, renderRunInGutter = true, showDeclarationUsages = true)

/** The settings that a frontend shared for [document]. */
private fun settingsOf(document: DocumentEntity): DaemonApi.DaemonSettings =
  entities(SharedDaemonSettingsEntity.DocumentAttr, document).firstOrNull()?.settings ?: defaultSettings

class BackendDaemon : DaemonApi {
  companion object {
    /** How long the backend takes to answer for the quick fixes at a place, in milliseconds. */
    val quickFixesLatency = SettingsKey("backend.quickFixesLatencyMillis", 0L, Long.serializer())
  }

  /** The number of the latest analysis of each document. */
  private val analyses = ConcurrentHashMap<String, Long>()

  /** What an analysis of the document reads: the versions of the open documents and its shared settings. */
  private fun inputOf(documentUid: String): Any? {
    val document = documentOf(documentUid) ?: return null
    return listOf(openDocuments().map { it.uid to it.timestamp }, settingsOf(document), smartModeState())
  }

  override fun analysisStatus(documentUid: String): Flow<DaemonStatus> = flow {
    DbHolder.current.map { db -> asOf(db) { inputOf(documentUid) } }.distinctUntilChanged().collect { input ->
      if (input != null) {
        analyses.merge(documentUid, 1L, Long::plus)
        emit(DaemonStatus.ANALYZING)
        emit(DaemonStatus.UPDATE)
      }
    }
  }

  override suspend fun getMarkupNovelty(documentUid: String, lastNovelty: Long): DaemonApi.MarkupNovelty? = asOf(DbHolder.current.value) {
    val number = analyses[documentUid]
    val document = documentOf(documentUid)
    if (number == null || number <= lastNovelty || document == null) null
    else if (smartModeState() != SmartModeState.RUNNING) DaemonApi.MarkupNovelty(number, document.timestamp, emptyList(), finished = false)
    else DaemonApi.MarkupNovelty(number, document.timestamp, listOf(DaemonApi.HighlightBatch(analyze(document, settingsOf(document)))), finished = true)
  }

  override suspend fun highlightIdentifier(location: SymbolLocation): List<DaemonApi.IdentifierHighlight> = asOf(DbHolder.current.value) {
    val document = openDocument(location.file)
    if (document == null) emptyList()
    else resolve(document, location.targetRange.start)
      .flatMap { declaration ->
        listOfNotNull(declaration.nameRange.takeIf { declaration.document == document }) + occurrences(declaration, listOf(document)).map { it.second }
      }
      .distinct().sortedBy { it.start }
      .map { DaemonApi.IdentifierHighlight(SymbolLocation(document.file, it, document.timestamp)) }
  }

  override suspend fun quickFixes(documentUid: String, range: TextRange, types: fleet.util.EnumSet<DaemonApi.QuickFixType>): List<DaemonApi.QuickFix>? {
    kotlinx.coroutines.delay(SettingsStore.get(quickFixesLatency))
    return asOf(DbHolder.current.value) {
      val document = documentOf(documentUid)
      if (document == null || smartModeState() != SmartModeState.RUNNING) null else quickFixesOf(document, range, types)
    }
  }

  override suspend fun applyQuickFix(documentUid: String, range: TextRange, quickFix: DaemonApi.QuickFix,
                                     dialogs: List<DaemonApi.DialogInfo>, preview: Boolean): DaemonApi.QuickFixResponse =
    asOf(DbHolder.current.value) {
      val document = documentOf(documentUid) ?: throw IllegalStateException("$documentUid: not open")
      applyQuickFixOf(document, range, quickFix, dialogs)
    }

  override suspend fun internalDumpState(documentUid: String): String = asOf(DbHolder.current.value) {
    val document = documentOf(documentUid)
    if (document == null) "$documentUid: not open"
    else "$documentUid: analysis ${analyses[documentUid] ?: 0} of version ${document.timestamp}, ${settingsOf(document)}\n" +
         analyze(document, settingsOf(document)).joinToString("\n") { "  $it" }
  }
}

private fun markup(range: IntRange, severity: DaemonApi.Severity, key: String, message: String) =
  Highlight.Markup(highlightIds.getAndIncrement(), range.first, range.last + 1, severity, key, message, message,
                   if (severity == DaemonApi.Severity.INFORMATION) null else DaemonApi.LineStyle.WAVY)

/** The results of analysing [document] with [settings]. */
internal fun analyze(document: DocumentEntity, settings: DaemonApi.DaemonSettings): List<Highlight> {
  val text = document.text.toString()
  val code = maskedCode(text)
  val declarations = declarationsOf(document)
  val documents = openDocuments()
  val result = ArrayList<Highlight>()
  result += bracketProblems(code)
  result += todoComments(text)
  for (declaration in declarations.filter { it.kind == "val" && occurrences(it, documents).isEmpty() }) {
    val what = if (declaration.isLocal) "Variable" else "Property"
    result += markup(declaration.nameRange.start.toInt() until declaration.nameRange.end.toInt(), DaemonApi.Severity.WEAK_WARNING, "unused",
                     "$what '${declaration.name}' is never used")
  }
  if (settings.semanticHighlighting) {
    for (declaration in declarations) {
      val key = when {
        declaration.isClass -> "CLASS"
        declaration.kind == "fun" -> "FUNCTION_DECLARATION"
        declaration.kind == "parameter" -> "PARAMETER"
        declaration.isLocal -> "LOCAL_VARIABLE"
        else -> "PROPERTY"
      }
      result += Highlight.SemanticHighlight(highlightIds.getAndIncrement(), declaration.nameRange.start, declaration.nameRange.end, key)
    }
  }
  if (settings.renderRunInGutter) {
    for (main in declarations.filter { it.kind == "fun" && it.name == "main" && it.container == null }) {
      result += markup(main.nameRange.start.toInt() until main.nameRange.end.toInt(), DaemonApi.Severity.INFORMATION, "runLineMarker", "Run 'main'")
    }
  }
  result += callHints(document, code, declarations, documents)
  for (color in Regex("\\bColor\\s*\\(\\s*(0[xX][0-9A-Fa-f]{6,8})\\s*\\)").findAll(code)) {
    result += Highlight.InlayHint(highlightIds.getAndIncrement(), color.range.first.toLong(), color.range.first.toLong(), color.groupValues[1], null, DaemonApi.InlayKind.COLOR)
  }
  if (settings.showDeclarationUsages) {
    for (function in declarations.filter { it.kind == "fun" }) {
      result += Highlight.CodeVisionInfo(highlightIds.getAndIncrement(), function.nameRange.start, function.nameRange.end,
                                         listOf(DaemonApi.CodeVisionElementData.Usages(occurrences(function, documents).size)))
    }
  }
  return result
}

/** A closing bracket with no opening one, or another kind, and an opening one never closed. */
private fun bracketProblems(code: String): List<Highlight> {
  val pairs = mapOf(')' to '(', ']' to '[', '}' to '{')
  val open = ArrayDeque<Int>()
  val result = ArrayList<Highlight>()
  for ((i, c) in code.withIndex()) {
    when (c) {
      '(', '[', '{' -> open.addLast(i)
      ')', ']', '}' ->
        if (open.isNotEmpty() && code[open.last()] == pairs[c]) open.removeLast()
        else result += markup(i..i, DaemonApi.Severity.ERROR, "error", "Unexpected '$c'")
    }
  }
  for (i in open) result += markup(i..i, DaemonApi.Severity.ERROR, "error", "Unclosed '${code[i]}'")
  return result
}

/** The `TODO` of each line comment, to the end of the line. */
private fun todoComments(text: String): List<Highlight> {
  val code = codeMask(text)
  return Regex("//[^\\n]*").findAll(text)
    .filter { m -> val i = m.range.first; !code[i] && (i == 0 || code[i - 1] || text[i - 1] == '\n') }
    .mapNotNull { m -> m.value.indexOf("TODO").takeIf { it >= 0 }?.let { m.range.first + it..m.range.last } }
    .map { range -> markup(range, DaemonApi.Severity.WARNING, "todo", text.substring(range.first, range.last + 1).trim()) }
    .toList()
}

/** The names of the parameters of [function], in order. */
private fun parametersOf(function: Declaration): List<String> {
  val open = function.document.text.toString().indexOf('(', function.nameRange.end.toInt())
  return declarationsOf(function.document).filter { it.kind == "parameter" && it.scope?.first == open }.map { it.name }
}

/** Parameter names before the arguments of calls of declared functions; suspend marks at calls of suspending ones. */
private fun callHints(document: DocumentEntity, code: String, declarations: List<Declaration>, documents: List<DocumentEntity>): List<Highlight> {
  val functions = documents.flatMap(::declarationsOf).filter { it.kind == "fun" }.groupBy { it.name }
  val declaredAt = declarations.map { it.nameRange }.toSet()
  val mask = BooleanArray(code.length + 1) { true }
  val result = ArrayList<Highlight>()
  for (call in Regex("\\b($IDENT)\\s*\\(").findAll(code)) {
    val name = call.groups[1]!!
    val function = functions[name.value]?.first() ?: continue
    if (TextRange(name.range.first.toLong(), name.range.last + 1L) in declaredAt) continue
    val functionText = function.document.text.toString()
    val functionLine = functionText.substring(functionText.lastIndexOf('\n', function.nameRange.start.toInt() - 1) + 1, function.nameRange.start.toInt())
    if (Regex("\\bsuspend\\b").containsMatchIn(maskedCode(functionLine))) {
      result += Highlight.CodeVisionInfo(highlightIds.getAndIncrement(), name.range.first.toLong(), name.range.first.toLong(), emptyList())
    }
    val open = call.range.last
    val close = matchingClose(code, mask, open)
    val commas = topLevelCommas(code, mask, open + 1, close)
    val parameters = parametersOf(function)
    (listOf(open) + commas).zip(commas + close).forEachIndexed { i, (from, to) ->
      val argument = document.text.toString().substring(from + 1, to)
      val parameter = parameters.getOrNull(i)
      if (parameter != null && argument.isNotBlank() && argument.trim() != parameter && !Regex("^\\s*$IDENT\\s*=(?!=)").containsMatchIn(argument)) {
        val start = (from + 1 + argument.indexOfFirst { !it.isWhitespace() }).toLong()
        result += Highlight.InlayHint(highlightIds.getAndIncrement(), start, start, parameter, null, DaemonApi.InlayKind.PARAMETER)
      }
    }
  }
  return result
}
