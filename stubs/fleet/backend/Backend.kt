/*
 * Stand-in for the language backend's parameter info: finds the call that is open at an offset,
 * the functions of that name declared in the open documents, and the parameter at the caret.
 */
package fleet.backend

import andel.text.TextRange
import andel.text.textLineAtOffset
import fleet.api.FileDescriptor
import fleet.api.Location
import fleet.api.LocationInFile
import fleet.common.code.navigation.WorkspaceNavigationApi
import fleet.common.document.DocumentEntity
import fleet.common.document.SourcePosition
import fleet.common.places.PlaceCollectionEntity
import fleet.common.places.SearchScope
import fleet.common.user.UserEntity
import fleet.kernel.Ref
import fleet.kernel.change
import fleet.kernel.ref
import fleet.protocol.code.navigation.Place
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.protocol.code.parameterInfo.ParameterInfoApi
import fleet.protocol.code.parameterInfo.ParameterInfoResult
import fleet.protocol.code.symbols.FindSymbolApi
import fleet.protocol.code.symbols.FoundSymbolsDelta
import fleet.protocol.code.symbols.WorkspaceSymbol
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
class BackendParameterInfo : ParameterInfoApi {
  override suspend fun parameterInfo(file: FileDescriptor, caretOffset: Long, anchorOffset: Long): List<ParameterInfoResult> {
    val text = openDocument(file)?.text?.toString() ?: return emptyList()
    val code = codeMask(text)
    // The innermost open parenthesis before the anchor that follows the name of a declared function.
    var open = anchorOffset.toInt().coerceAtMost(text.length) - 1
    var signatures = emptyList<List<String>>()
    while (open >= 0) {
      open = unmatchedOpenBefore(text, code, open) ?: return emptyList()
      val before = text.substring(0, open)
      val name = Regex("(\\w+)\\s*$").find(before)?.groupValues?.get(1)?.takeUnless { Regex("\\bfun\\s+(?:<[^>]*>\\s*)?(?:\\w+\\.)?\\w+\\s*$").containsMatchIn(before) }
      signatures = if (name == null) emptyList() else declaredParameters(name)
      if (signatures.isNotEmpty()) break
      open--
    }
    if (signatures.isEmpty()) return emptyList()
    val close = matchingClose(text, code, open)
    if (caretOffset <= open || caretOffset > close) return emptyList()
    val current = topLevelCommas(text, code, open + 1, caretOffset.toInt()).size
    val arguments = topLevelCommas(text, code, open + 1, close).size + if (text.substring(open + 1, close).isBlank()) 0 else 1
    val applicable = signatures.map { current < maxOf(it.size, 1) }
    val best = signatures.indices.firstOrNull { applicable[it] && signatures[it].size == arguments } ?: applicable.indexOf(true)
    return signatures.mapIndexed { i, parameters ->
      val shown = if (parameters.isEmpty()) "<no parameters>" else parameters.joinToString(", ")
      val start = parameters.take(current).sumOf { it.length + 2 }
      val range = if (current < parameters.size) TextRange(start, start + parameters[current].length) else TextRange(0, 0)
      ParameterInfoResult(shown, range, i == best, applicable[i])
    }
  }

  /** The parameter lists of every `fun name(...)` of the open documents, in their order. */
  private fun declaredParameters(name: String): List<List<String>> =
    openDocuments().flatMap { document ->
      val text = document.text.toString()
      val code = codeMask(text)
      Regex("\\bfun\\s+(?:<[^>]*>\\s*)?(?:\\w+\\.)?${Regex.escape(name)}\\s*\\(").findAll(text).filter { code[it.range.first] }.map { declaration ->
        val open = declaration.range.last
        val close = matchingClose(text, code, open)
        val commas = topLevelCommas(text, code, open + 1, close, "(<[{", ")>]}")
        (listOf(open) + commas).zip(commas + close).map { (from, to) -> text.substring(from + 1, to).trim() }.filter { it.isNotEmpty() }
      }
    }
}

/** The offset of the last bracket `(` at or before [from] that is not closed before [from]. */
private fun unmatchedOpenBefore(text: String, code: BooleanArray, from: Int): Int? {
  var depth = 0
  for (i in from downTo 0) {
    if (!code[i]) continue
    when (text[i]) {
      ')', ']', '}' -> depth++
      '(', '[', '{' -> if (depth == 0) { if (text[i] == '(') return i else return null } else depth--
    }
  }
  return null
}

/** The offset of the bracket that closes the one at [open], or the end of the text. */
internal fun matchingClose(text: String, code: BooleanArray, open: Int): Int {
  var depth = 0
  for (i in open + 1 until text.length) {
    if (!code[i]) continue
    when (text[i]) {
      '(', '[', '{' -> depth++
      ')', ']', '}' -> if (depth == 0) return i else depth--
    }
  }
  return text.length
}

/** The offsets of the commas in [from, to) that stand outside nested brackets. */
internal fun topLevelCommas(text: String, code: BooleanArray, from: Int, to: Int, opening: String = "([{", closing: String = ")]}"): List<Int> {
  var depth = 0
  return (from until to).filter { i ->
    if (code[i]) when (text[i]) {
      in opening -> depth++
      in closing -> if (text[i] != '>' || text.getOrNull(i - 1) != '-') depth--
    }
    code[i] && text[i] == ',' && depth == 0
  }
}

/** The text with comments and string literals blanked (line breaks kept), so that offsets stay. */
fun maskedCode(text: String): String {
  val out = StringBuilder(text)
  var i = 0
  fun blank(from: Int, to: Int) { for (j in from until minOf(to, text.length)) if (text[j] != '\n') out.setCharAt(j, ' ') }
  while (i < text.length) {
    when {
      text.startsWith("//", i) -> text.indexOf('\n', i).let { end -> val e = if (end < 0) text.length else end; blank(i, e); i = e }
      text.startsWith("/*", i) -> text.indexOf("*/", i + 2).let { end -> val e = if (end < 0) text.length else end + 2; blank(i, e); i = e }
      text[i] == '"' -> {
        var j = i + 1
        while (j < text.length && text[j] != '"' && text[j] != '\n') j += if (text[j] == '\\') 2 else 1
        blank(i, j + 1); i = j + 1
      }
      else -> i++
    }
  }
  return out.toString()
}

/**
 * A declaration of an open document. [scope] is where a parameter is visible; [span] is a class's
 * header and body, or a function's body; [container] is the class it is a member of; a local one
 * stands in a function's body.
 */
class Declaration(
  val kind: String,
  val name: String,
  val document: DocumentEntity,
  val nameRange: TextRange,
  val type: String?,
  val supertypes: List<String>,
  val header: String,
  val isOverride: Boolean,
  val scope: IntRange? = null,
  val span: IntRange? = null,
) {
  var container: Declaration? = null
  var isLocal: Boolean = false
  val isClass: Boolean get() = kind in setOf("class", "interface", "object")
}

private const val IDENT = "[A-Za-z_][A-Za-z0-9_]*"

/** The index after the bracket that closes the one at [open], or the end. */
private fun closing(code: String, open: Int): Int {
  var depth = 0
  for (i in open until code.length) {
    if (code[i] in "({[") depth++
    if (code[i] in ")}]" && --depth == 0) return i + 1
  }
  return code.length
}

private fun TextRange(range: IntRange) = TextRange(range.first, range.last + 1)

/** The declarations of [document], in text order. */
fun declarationsOf(document: DocumentEntity): List<Declaration> {
  val text = document.text.toString()
  val code = maskedCode(text)
  val result = ArrayList<Declaration>()
  fun overrides(at: Int) = Regex("\\boverride\\b").containsMatchIn(code.substring(code.lastIndexOf('\n', at - 1) + 1, at))
  for (m in Regex("\\b(class|interface|object)\\s+($IDENT)").findAll(code)) {
    var at = m.range.last + 1
    if (code.startsWith("(", at)) at = closing(code, at)
    val afterColon = Regex("^\\s*:([^{\\n]*)").find(code.substring(at))
    val supertypes = afterColon?.groupValues?.get(1)?.split(',')?.mapNotNull { Regex(IDENT).find(it)?.value }.orEmpty()
    if (afterColon != null) at += afterColon.value.length
    val header = text.substring(m.range.first, at).trim().replace(Regex("\\s+"), " ")
    val end = Regex("^\\s*\\{").find(code.substring(at))?.let { closing(code, at + it.value.length - 1) } ?: at
    result += Declaration(m.groupValues[1], m.groupValues[2], document, TextRange(m.groups[2]!!.range), null, supertypes, header, false,
                          span = m.range.first until end)
  }
  for (m in Regex("\\bfun\\s+(?:<[^>]*>\\s*)?(?:$IDENT\\.)?($IDENT)\\s*\\(").findAll(code)) {
    val open = m.range.last
    val close = closing(code, open)
    val returnType = Regex("^\\s*:\\s*($IDENT)").find(code.substring(close))?.groupValues?.get(1)
    val bodyOpen = Regex("^[^{=\\n]*\\{").find(code.substring(close))?.let { close + it.value.length - 1 }
    val end = bodyOpen?.let { closing(code, it) } ?: code.indexOf('\n', close).let { if (it < 0) code.length else it }
    val header = text.substring(m.range.first, close).replace(Regex("\\s+"), " ") + (returnType?.let { ": $it" } ?: "")
    result += Declaration("fun", m.groupValues[1], document, TextRange(m.groups[1]!!.range), returnType, emptyList(), header,
                          overrides(m.range.first), span = bodyOpen?.let { it until end })
    for (p in Regex("($IDENT)\\s*:\\s*($IDENT)").findAll(code.substring(open + 1, close - 1))) {
      val start = open + 1 + p.groups[1]!!.range.first
      result += Declaration("parameter", p.groupValues[1], document, TextRange(start, start + p.groupValues[1].length),
                            p.groupValues[2], emptyList(), p.value, false, scope = open until end)
    }
  }
  for (m in Regex("\\b(val|var)\\s+($IDENT)(?:\\s*:\\s*($IDENT))?").findAll(code)) {
    result += Declaration(m.groupValues[1], m.groupValues[2], document, TextRange(m.groups[2]!!.range), m.groups[3]?.value, emptyList(),
                          text.substring(m.range.first, m.range.last + 1), overrides(m.range.first))
  }
  for (d in result) {
    val at = d.nameRange.start.toInt()
    d.container = result.filter { it.isClass && it !== d && at in it.span!! }.maxByOrNull { it.span!!.first }
    d.isLocal = d.kind != "parameter" && result.any { it.kind == "fun" && it.span != null && at in it.span && d.container?.span?.first?.let { c -> c < it.span.first } != false }
  }
  return result.sortedBy { it.nameRange.start }
}

/** The identifier at [offset] (or just before it) and its range. */
fun identifierAt(document: DocumentEntity, offset: Long): Pair<String, TextRange>? {
  val code = maskedCode(document.text.toString())
  fun isIdent(i: Int) = i in code.indices && (code[i].isLetterOrDigit() || code[i] == '_')
  var at = offset.toInt()
  if (!isIdent(at)) at -= 1
  if (!isIdent(at)) return null
  var start = at
  var end = at + 1
  while (isIdent(start - 1)) start--
  while (isIdent(end)) end++
  return code.substring(start, end).takeIf { it[0].isLetter() || it[0] == '_' }?.let { it to TextRange(start, end) }
}

/**
 * The declarations that the identifier at [offset] names: itself where it is declared there; else
 * the innermost parameter in whose function it stands; else the declarations of that name in its
 * document, or else in the other open documents (overridden ones before the overrides).
 */
fun resolve(document: DocumentEntity, offset: Long): List<Declaration> {
  val (name, range) = identifierAt(document, offset) ?: return emptyList()
  val named = openDocuments().flatMap(::declarationsOf).filter { it.name == name }
  named.firstOrNull { it.document == document && it.nameRange == range }?.let { return listOf(it) }
  named.filter { it.kind == "parameter" && it.document == document && range.start.toInt() in it.scope!! }
    .maxByOrNull { it.scope!!.first }?.let { return listOf(it) }
  val visible = named.filter { it.kind != "parameter" && (!it.isLocal || it.document == document) }.let { all -> all.filter { !it.isOverride }.ifEmpty { all } }
  return visible.filter { it.document == document }.ifEmpty { visible }
}

/** The occurrences of [declaration]'s name that stand for it in [documents], the declaration itself left out. */
fun occurrences(declaration: Declaration, documents: List<DocumentEntity>): List<Pair<DocumentEntity, TextRange>> =
  documents.flatMap { document ->
    val parameters = declarationsOf(document).filter { it.kind == "parameter" && it.name == declaration.name }
    Regex("\\b${Regex.escape(declaration.name)}\\b").findAll(maskedCode(document.text.toString())).map { it.range }
      .filter { r -> declaration.scope == null || (document == declaration.document && r.first in declaration.scope) }
      .filter { r -> declaration.scope != null || parameters.none { r.first in it.scope!! } }
      .map { r -> document to TextRange(r.first, r.last + 1) }
      .filter { (d, r) -> !(d == declaration.document && r == declaration.nameRange) }
      .toList()
  }

private fun classesNamed(names: Collection<String>): List<Declaration> =
  openDocuments().flatMap(::declarationsOf).filter { it.isClass && it.name in names }

/** The place of a range: its line's text. */
private fun placeOf(document: DocumentEntity, range: TextRange): Place {
  val view = document.text.view()
  return Place(LocationInFile(document.file, range), view.textLineAtOffset(range.start.toInt().coerceAtMost(view.charCount)).toString().trim())
}

private fun Declaration.place(): Place = placeOf(document, nameRange)

/** The backend's navigation: each search makes a collection of places, remembered to be computed again in another scope. */
class BackendNavigation : WorkspaceNavigationApi {
  private class Search(val position: SourcePosition, val compute: (SearchScope?) -> List<Place>)

  private val searches = java.util.concurrent.ConcurrentHashMap<Int, Search>()

  private val workspace = SearchScope("Workspace")
  private val currentFile = SearchScope("Current File")

  private suspend fun collection(name: String, user: Ref<UserEntity>, scopes: List<SearchScope>, search: Search): Ref<PlaceCollectionEntity> {
    val places = search.compute(scopes.firstOrNull())
    val entity = change {
      PlaceCollectionEntity.new {
        it[PlaceCollectionEntity.NameAttr] = name
        it[PlaceCollectionEntity.PlacesAttr] = places
        it[PlaceCollectionEntity.SearchScopeAttr] = scopes.firstOrNull()
        it[PlaceCollectionEntity.SearchScopesAttr] = scopes
        it[PlaceCollectionEntity.UserAttr] = user.deref()
      }
    }
    searches[entity.eid] = search
    return entity.ref()
  }

  private fun nameAt(position: SourcePosition) = identifierAt(position.document, position.offset)?.first ?: "the caret"

  private suspend fun find(title: String, position: SourcePosition, user: Ref<UserEntity>, places: (List<Declaration>) -> List<Place>) =
    collection("$title '${nameAt(position)}'", user, emptyList(), Search(position) { places(resolve(position.document, position.offset)) })

  override suspend fun findDefinition(position: SourcePosition, user: Ref<UserEntity>) =
    find("Definition of", position, user) { declarations -> declarations.map { it.place() } }

  override suspend fun findUsages(position: SourcePosition, user: Ref<UserEntity>) =
    collection("Usages of '${nameAt(position)}'", user, listOf(workspace, currentFile), Search(position) { scope ->
      val documents = if (scope == currentFile) listOf(position.document) else openDocuments()
      resolve(position.document, position.offset).flatMap { occurrences(it, documents) }.distinct().map { (d, r) -> placeOf(d, r) }
    })

  override suspend fun findTypeDefinition(position: SourcePosition, user: Ref<UserEntity>) =
    find("Type definition of", position, user) { declarations ->
      classesNamed(declarations.mapNotNull { if (it.isClass) it.name else it.type }).map { it.place() }
    }

  override suspend fun findSuperSymbols(position: SourcePosition, user: Ref<UserEntity>) =
    find("Super of", position, user) { declarations -> classesNamed(declarations.filter { it.isClass }.flatMap { it.supertypes }).map { it.place() } }

  override suspend fun findSubSymbols(position: SourcePosition, user: Ref<UserEntity>) =
    find("Implementations of", position, user) { declarations ->
      val names = declarations.filter { it.isClass }.map { it.name }
      openDocuments().flatMap(::declarationsOf).filter { it.isClass && it.supertypes.any { s -> s in names } }.map { it.place() }
    }

  override suspend fun findPrecomputedSymbols(position: SourcePosition, title: String, symbols: List<SymbolDefinition>, user: Ref<UserEntity>) =
    collection(title, user, emptyList(), Search(position) {
      symbols.map { symbol ->
        val location = symbol.location as? LocationInFile
        val document = location?.let { openDocument(it.file) }
        if (document != null) placeOf(document, location.range) else Place(symbol.location, symbol.name)
      }
    })

  /** The identifier at the position, where it names a declaration. */
  override suspend fun findHyperlinkReferences(position: SourcePosition): List<fleet.common.code.navigation.HyperlinkReference> {
    val (_, range) = identifierAt(position.document, position.offset) ?: return emptyList()
    if (resolve(position.document, position.offset).isEmpty()) return emptyList()
    return listOf(fleet.common.code.navigation.HyperlinkReference(range.start, range.end))
  }

  override suspend fun updateSearchScope(scope: SearchScope, places: Ref<PlaceCollectionEntity>) {
    val search = searches[places.eid] ?: return
    val found = search.compute(scope)
    change {
      val entity = places.deref()
      entity[PlaceCollectionEntity.PlacesAttr] = found
      entity[PlaceCollectionEntity.SearchScopeAttr] = scope
    }
  }
}

/** The backend's symbol search: the declarations whose names hold the query's letters in order, ignoring case. */
class BackendSymbols : FindSymbolApi {
  private fun matches(query: String, name: String): Boolean {
    var from = 0
    for (c in query) {
      from = name.indexOf(c, from, ignoreCase = true).takeIf { it >= 0 }?.plus(1) ?: return false
    }
    return true
  }

  override fun findSymbols(query: String, primeSymbolsOnly: Boolean, includeNonProjectSymbols: Boolean, limit: Int): Flow<List<FoundSymbolsDelta>> = flow {
    emit(listOf(FoundSymbolsDelta.Flush))
    var id = 0
    for (document in openDocuments().filter { includeNonProjectSymbols || it.writable }) {
      val found = declarationsOf(document)
        .filter { it.kind != "parameter" && !it.isLocal && (!primeSymbolsOnly || it.container == null) && matches(query, it.name) }
        .take(limit - id)
        .map { d ->
          FoundSymbolsDelta.ToAdd(id++, WorkspaceSymbol(d.name, d.header, d.kind, d.container?.name ?: document.file.path.substringAfterLast('/'),
                                                        LocationInFile(document.file, d.nameRange)))
        }
      if (found.isNotEmpty()) emit(found)
      if (id >= limit) break
    }
  }

  /** A link's symbol: the declarations named as the link's last part (in the class that a qualified link names), those of [context]'s document first. */
  override suspend fun findSymbolInDocumentation(uri: String, context: SourcePosition): WorkspaceSymbol? {
    val name = uri.substringAfterLast('.')
    val container = uri.substringBeforeLast('.', "").substringAfterLast('.').ifEmpty { null }
    val d = openDocuments().sortedBy { it != context.document }.flatMap(::declarationsOf)
      .firstOrNull { it.kind != "parameter" && !it.isLocal && it.name == name && (container == null || it.container?.name == container) } ?: return null
    return WorkspaceSymbol(d.name, d.header, d.kind, d.container?.name ?: d.document.file.path.substringAfterLast('/'), LocationInFile(d.document.file, d.nameRange))
  }
}
