/*
 * Stand-in for the language backend's completion: the candidates at a position are the
 * declarations of the open documents, then the other identifiers of their code, then the keywords,
 * each that starts with the typed prefix (smart completion: the declarations only); after
 * `Name.`, where Name is a class of the open documents, its members. Inserting a function adds its
 * parentheses, its parameters a live snippet; an object adds `.` and completion goes on with its
 * members; a keyword takes a space after it; a top-level declaration of another package's document
 * is imported after it goes in (the item's follow-up edit).
 * Complete statement closes the brackets left open on the caret's line and ends the line. An
 * item's documentation is the comment above its declaration, under its signature.
 */
package fleet.backend

import andel.editor.CaretPosition
import andel.operation.Op
import andel.operation.Operation
import andel.operation.Sticky
import andel.operation.normalizeHard
import andel.operation.transformOnto
import andel.text.TextRange
import fleet.api.DocumentLocation
import fleet.api.FileDescriptor
import fleet.api.codeinsight.ProtocolIcon
import fleet.common.document.DocumentEntity
import fleet.common.document.SourcePosition
import fleet.common.document.timestamp
import fleet.api.workspace.document.VersionedOperation
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.completion.CompletionEventChunk
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.CompletionMetadata
import fleet.protocol.code.completion.CompletionOptions
import fleet.protocol.code.completion.DeclarativePayloadItem
import fleet.protocol.code.completion.InsertionOffsets
import fleet.protocol.code.completion.InsertionResult
import fleet.protocol.code.completion.NewPrefixResponse
import fleet.protocol.code.completion.RelativeTextEdit
import fleet.protocol.code.documentation.Documentation
import fleet.protocol.code.snippets.PlacementSnippet
import fleet.rpc.core.RpcFlow
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

private val keywords = listOf(
  "as", "break", "class", "continue", "do", "else", "false", "for", "fun", "if", "import", "in", "interface", "is", "null",
  "object", "override", "package", "private", "return", "super", "this", "throw", "true", "try", "typealias", "val", "var",
  "when", "while",
)

private fun isIdentifierChar(c: Char) = c.isLetterOrDigit() || c == '_'

/** The offset moved from the version it was taken at to the document's current one. */
private fun SourcePosition.current(): Long = transformOnto(offset, document.editLog.since(timestamp), Sticky.RIGHT)

/** A candidate: its name, the declaration it stands for (if any), and whether it is a keyword. */
private class Candidate(val name: String, val declaration: Declaration?, val keyword: Boolean)

/** What the backend keeps of a session: its document, its prefix, and the candidates it gave by item id. */
private class Session(val document: DocumentEntity, val prefix: String, val candidates: Map<UID, Candidate>)

class BackendCompletion : CompletionApi {
  private val sessions = ConcurrentHashMap<UID, Session>()
  private val scope = CoroutineScope(Dispatchers.Default)

  /** The candidates of the open documents that start with [prefix] (ignoring case), [smart] only the declarations. */
  private fun candidates(document: DocumentEntity, offset: Int, prefix: String, smart: Boolean): List<Candidate> {
    val documents = openDocuments().sortedBy { if (it == document) "" else it.file.path }
    val text = document.text.toString()
    val qualifier = Regex("([A-Za-z_][A-Za-z0-9_]*)\\.$").find(text.substring(0, offset - prefix.length))?.groupValues?.get(1)
    val declarations = documents.flatMap(::declarationsOf)
    val qualifierClass = qualifier?.let { name -> declarations.firstOrNull { it.isClass && it.name == name } }
    if (qualifierClass != null) {
      return declarations.filter { it.container == qualifierClass && it.kind != "parameter" && it.name.startsWith(prefix, ignoreCase = true) }
        .distinctBy { it.name }.map { Candidate(it.name, it, false) }
    }
    val declared = declarations
      .filter { it.kind != "parameter" || (it.document == document && offset in it.scope!!) }
      .distinctBy { it.name }
    val words = documents.flatMap { d ->
      val code = maskedCode(d.text.toString())
      Regex("[A-Za-z_][A-Za-z0-9_]*").findAll(code)
        // the word being typed is no candidate
        .filter { d != document || offset !in it.range.first..it.range.last + 1 }
        .map { it.value }.toList()
    }.distinct()
    val all = declared.map { Candidate(it.name, it, false) } +
              (if (smart) emptyList() else words.filter { w -> declared.none { it.name == w } && w !in keywords }.map { Candidate(it, null, false) }) +
              (if (smart) emptyList() else keywords.map { Candidate(it, null, true) })
    return all.filter { it.name.startsWith(prefix, ignoreCase = true) && it.name != prefix }
  }

  private fun item(document: DocumentEntity, candidate: Candidate, index: Int, prefix: String, id: UID): CompletionItem {
    val declaration = candidate.declaration
    val basic = CompletionItem.Basic(
      id = id,
      lookUpString = setOf(candidate.name),
      offset = index,
      matchedIndices = emptySet(),
      completedPrefixLength = prefix.length,
      tailText = declaration?.takeIf { it.kind == "fun" }?.let { it.header.substringAfter(candidate.name).removeSuffix(": ${it.type}") },
      typeText = when {
        declaration == null -> if (candidate.keyword) "keyword" else null
        declaration.kind == "fun" -> declaration.type ?: "Unit"
        declaration.isClass -> declaration.kind
        else -> declaration.type
      },
      icon = declaration?.let { ProtocolIcon.Named(if (it.kind == "parameter") "val" else it.kind) },
      priorityMajor = when {
        declaration != null -> 0
        candidate.keyword -> 2
        else -> 1
      },
    )
    // a keyword completed with Enter or Tab takes a space after it
    if (candidate.keyword) return CompletionItem.DeclarativeInsert(
      listOf(DeclarativePayloadItem(setOf('\n', '\t'), listOf(RelativeTextEdit(0, 0, " ")), 0, false, emptyList())),
      basic,
    )
    // a declaration of another package, once inserted (by the backend too), is imported
    val import = declaration?.let { importOf(document, it) } ?: return basic
    return CompletionItem.DeclarativeInsert(listOf(DeclarativePayloadItem(setOf('\n', '\t'), emptyList(), 0, true, listOf(import))), basic)
  }

  /** The edit that imports [declaration] into [document]: a top-level one of another package that [document] does not import yet. */
  private fun importOf(document: DocumentEntity, declaration: Declaration): DaemonApi.DocumentEdit? {
    if (declaration.document == document || declaration.container != null || declaration.isLocal || declaration.kind == "parameter") return null
    val text = document.text.toString()
    val from = packageLine.find(declaration.document.text.toString())?.groupValues?.get(1) ?: ""
    val here = packageLine.find(text)
    if (from == (here?.groupValues?.get(1) ?: "")) return null
    val name = if (from.isEmpty()) declaration.name else "$from.${declaration.name}"
    val imports = Regex("^import\\s+([\\w.]+).*$", RegexOption.MULTILINE).findAll(text).toList()
    if (imports.any { it.groupValues[1] == name }) return null
    // after the last import, else after the package line, else at the start
    val (at, line) = imports.lastOrNull()?.let { it.range.last + 1 to "\nimport $name" }
                     ?: here?.let { it.range.last + 1 to "\n\nimport $name" }
                     ?: (0 to "import $name\n\n")
    return DaemonApi.DocumentEdit(document.file, VersionedOperation(document.timestamp, textDiff(text, text.substring(0, at) + line + text.substring(at))))
  }

  override suspend fun getCompletionItems(cleanupTrigger: ReceiveChannel<Unit>, options: CompletionOptions): RpcFlow<CompletionEventChunk> =
    RpcFlow(flow {
      val document = options.position.document
      val text = document.text.toString()
      val offset = options.position.current().toInt().coerceIn(0, text.length)
      var start = offset
      while (start > 0 && isIdentifierChar(text[start - 1])) start--
      var end = offset
      while (end < text.length && isIdentifierChar(text[end])) end++
      val prefix = text.substring(start, offset)
      val candidates = candidates(document, offset, prefix, options.smart).associateBy { UID.random() }
      val sessionId = UID.random()
      sessions[sessionId] = Session(document, prefix, candidates)
      scope.launch {
        cleanupTrigger.receiveCatching()
        sessions.remove(sessionId)
      }
      val items = candidates.entries.mapIndexed { i, (id, candidate) -> item(document, candidate, i, prefix, id) }
      emit(CompletionEventChunk(listOf(CompletionMetadata.Initialized(sessionId, SourcePosition(document, end.toLong()), "backend", true, false))))
      emit(CompletionEventChunk(items + CompletionMetadata.BatchFinished(document.timestamp)))
    })

  /** A prefix that goes on from the session's restarts nothing; one that drops typed chars asks for a restart. */
  override suspend fun newPrefix(sessionId: UID, position: SourcePosition, prefix: String): NewPrefixResponse {
    val session = sessions[sessionId] ?: return NewPrefixResponse.Ignore
    val text = position.document.text.toString()
    val offset = position.current().toInt().coerceIn(0, text.length)
    var start = offset
    while (start > 0 && isIdentifierChar(text[start - 1])) start--
    return if (text.substring(start, offset).startsWith(session.prefix)) NewPrefixResponse.Ignore else NewPrefixResponse.Restart
  }

  /**
   * After the frontend put the name of the function [id] in at each caret: its parentheses, unless
   * one follows already; with one caret, its parameters go in as the placeholders of a snippet.
   */
  override suspend fun handleInsert(
    sessionId: UID,
    id: UID,
    fileDescriptor: FileDescriptor,
    insertionOffsets: InsertionOffsets,
    otherCaretsInsertionOffsets: List<InsertionOffsets>,
    overtype: Char,
  ): InsertionResult? {
    val declaration = sessions[sessionId]?.candidates?.get(id)?.declaration?.takeIf { it.kind == "fun" || it.kind == "object" } ?: return null
    val document = openDocument(fileDescriptor) ?: return null
    val text = document.text.toString()
    if (declaration.kind == "object") return qualify(document, otherCaretsInsertionOffsets + insertionOffsets)
    val all = (otherCaretsInsertionOffsets + insertionOffsets).filter { text.getOrNull(it.endOffset.toInt()) != '(' }
    if (all.isEmpty()) return null
    val open = declaration.document.text.toString().indexOf('(', declaration.nameRange.end.toInt())
    val parameters = declarationsOf(declaration.document).filter { it.kind == "parameter" && it.scope!!.first == open }.map { it.name }
    val placed = if (all.size == 1 && parameters.isNotEmpty()) parameters.joinToString(", ") else ""
    val inserted = "($placed)"
    val ops = ArrayList<Op>()
    var pos = 0L
    for (at in all.map { it.endOffset }.sorted()) {
      ops.add(Op.Retain(at - pos))
      ops.add(Op.Insert(inserted))
      pos = at
    }
    // the carets go inside the parentheses where there are parameters, else after them
    val carets = all.map { offsets ->
      val before = all.count { it.endOffset < offsets.endOffset } * inserted.length
      val at = offsets.endOffset + before
      CaretPosition(if (parameters.isEmpty()) at + inserted.length else at + 1)
    }
    val snippet = if (placed.isEmpty()) null else {
      val at = all.single().endOffset + 1
      var from = at
      val segments = parameters.mapIndexed { i, name ->
        PlacementSnippet.Segment(i + 1, TextRange(from, from + name.length)).also { from += name.length + 2 }
      } + PlacementSnippet.Segment(0, TextRange(at + placed.length + 1, at + placed.length + 1))
      PlacementSnippet(segments, emptyList())
    }
    return InsertionResult(document.timestamp, normalizeHard(Operation(ops)), carets, snippet)
  }

  /** An object inserted at each caret is followed by `.`, the carets after it, and completion goes on. */
  private fun qualify(document: DocumentEntity, all: List<InsertionOffsets>): InsertionResult? {
    val text = document.text.toString()
    val at = all.map { it.endOffset }.filter { text.getOrNull(it.toInt()) != '.' }.sorted()
    if (at.isEmpty()) return null
    val ops = ArrayList<Op>()
    var pos = 0L
    for (offset in at) {
      ops.add(Op.Retain(offset - pos))
      ops.add(Op.Insert("."))
      pos = offset
    }
    val carets = all.filter { it.endOffset in at }.map { offsets -> CaretPosition(offsets.endOffset + at.count { it <= offsets.endOffset }) }
    return InsertionResult(document.timestamp, normalizeHard(Operation(ops)), carets, chainedCompletionTriggered = true)
  }

  /** Closes the brackets left open on the caret's line, at its end, then ends the line with the caret on a new one of the same indent. */
  override suspend fun completeStatement(position: SourcePosition): InsertionResult? {
    val document = position.document
    val text = document.text.toString()
    val offset = position.current().toInt().coerceIn(0, text.length)
    val lineStart = text.lastIndexOf('\n', offset - 1) + 1
    val lineEnd = text.indexOf('\n', offset).let { if (it < 0) text.length else it }
    val line = text.substring(lineStart, lineEnd)
    val open = ArrayDeque<Char>()
    var inString = false
    var i = 0
    while (i < line.length) {
      val c = line[i]
      when {
        inString && c == '\\' -> i++
        c == '"' -> inString = !inString
        inString -> {}
        c == '/' && line.getOrNull(i + 1) == '/' -> break
        c == '(' || c == '[' -> open.addLast(c)
        (c == ')' || c == ']') && open.isNotEmpty() -> open.removeLast()
      }
      i++
    }
    val closers = (if (inString) "\"" else "") + open.reversed().joinToString("") { if (it == '(') ")" else "]" }
    val trimmedEnd = lineStart + line.trimEnd().length
    val indent = line.takeWhile { it == ' ' || it == '\t' }
    val inserted = closers + "\n" + indent
    val operation = normalizeHard(Operation(listOf(Op.Retain(trimmedEnd.toLong()), Op.Delete(text.substring(trimmedEnd, lineEnd)), Op.Insert(inserted))))
    return InsertionResult(document.timestamp, operation, listOf(CaretPosition(trimmedEnd.toLong() + inserted.length)))
  }

  private fun documentationOf(name: String): Documentation? {
    val declaration = openDocuments().flatMap(::declarationsOf).firstOrNull { it.name == name && it.kind != "parameter" } ?: return null
    val text = declaration.document.text.toString()
    val lines = text.substring(0, text.lastIndexOf('\n', declaration.nameRange.start.toInt() - 1).coerceAtLeast(0)).lines()
    val comment = ArrayList<String>()
    for (line in lines.asReversed()) {
      val t = line.trim()
      if (t.startsWith("//") || t.startsWith("*") || t.startsWith("/**") || t.startsWith("*/")) comment.add(0, t) else break
    }
    val body = comment.joinToString(" ") { it.removePrefix("/**").removePrefix("*/").removePrefix("//").removePrefix("*").removeSuffix("*/").trim() }.trim()
    return Documentation("<div class='definition'><pre>${declaration.header}</pre></div>" + if (body.isEmpty()) "" else "<div class='content'>$body</div>")
  }

  override suspend fun documentation(file: DocumentLocation, item: CompletionItem): Documentation? =
    item.lookupStrings.firstNotNullOfOrNull { documentationOf(it) }

  override suspend fun getDocumentation(file: DocumentLocation, uid: UID): Documentation? =
    sessions.values.firstNotNullOfOrNull { it.candidates[uid] }?.let { documentationOf(it.name) }
}
