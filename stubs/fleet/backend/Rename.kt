/*
 * Stand-in for the language backend's renaming: a symbol is an identifier declared in the open
 * documents (`fun`, `class`, `interface`, `object`, `val`, `var`, or a parameter); its usages are
 * the identifier's occurrences in their code; renaming replaces each. Renaming a file renames the
 * class named after it; moving files changes their package and the imports that name them.
 */
package fleet.backend

import andel.operation.Op
import andel.operation.Operation
import andel.operation.normalizeHard
import andel.text.TextRange
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.SymbolLocation
import fleet.api.codeinsight.GlobalDiff
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.DocumentEntity
import fleet.common.document.timestamp
import fleet.common.fs.SharedProjectRootEntity
import fleet.protocol.code.navigation.Usage
import fleet.protocol.code.rename.FileRenameMoveApi
import fleet.protocol.code.rename.RenameApi
import fleet.protocol.code.rename.RenameTarget
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.io.File

private fun isIdChar(c: Char) = c.isLetterOrDigit() || c == '_'

/** The ranges where [name] stands as a whole identifier in the code of [text]. */
internal fun occurrences(text: String, name: String): List<TextRange> {
  val mask = codeMask(text)
  return Regex("(?<![A-Za-z0-9_])${Regex.escape(name)}(?![A-Za-z0-9_])").findAll(text)
    .filter { mask[it.range.first] }
    .map { TextRange(it.range.first, it.range.last + 1) }
    .toList()
}

/** Where [name] is declared in [text], or null. */
internal fun declarationOf(text: String, name: String): TextRange? {
  val mask = codeMask(text)
  val n = Regex.escape(name)
  return Regex("\\b(?:fun|class|interface|object|val|var)\\s+($n)(?![A-Za-z0-9_])|[(,]\\s*($n)\\s*:")
    .findAll(text)
    .mapNotNull { m -> (m.groups[1] ?: m.groups[2])?.range }
    .firstOrNull { mask[it.first] }
    ?.let { TextRange(it.first, it.last + 1) }
}

/** The open documents, by path. */

/** The operation that puts [replacement] in place of each of the ranges, in order. */
private fun replaceAll(text: String, ranges: List<TextRange>, replacement: String): Operation {
  val ops = ArrayList<Op>()
  var pos = 0L
  for (r in ranges) {
    ops.add(Op.Retain(r.start - pos))
    ops.add(Op.Delete(text.substring(r.start.toInt(), r.end.toInt())))
    ops.add(Op.Insert(replacement))
    pos = r.end
  }
  return normalizeHard(Operation(ops))
}

/** The edits that rename every occurrence of [name] in the open documents. */
private fun renameEverywhere(name: String, newName: String): GlobalDiff =
  GlobalDiff(openDocuments().mapNotNull { document ->
    val text = document.text.toString()
    occurrences(text, name).takeIf { it.isNotEmpty() }?.let { FileAddress.of(document.file.path) to VersionedOperation(document.timestamp, replaceAll(text, it, newName)) }
  }.toMap())

class BackendRename : RenameApi {
  override suspend fun findRenameTarget(location: SymbolLocation): RenameTarget? {
    val text = openDocument(location.file)?.text?.toString() ?: return null
    var start = location.targetRange.start.toInt().coerceIn(0, text.length)
    var end = start
    while (start > 0 && isIdChar(text[start - 1])) start--
    while (end < text.length && isIdChar(text[end])) end++
    val name = text.substring(start, end).takeIf { it.isNotEmpty() && !it[0].isDigit() } ?: return null
    if (start !in occurrences(text, name).map { it.start.toInt() }) return null
    for (document in openDocuments()) {
      val declaration = declarationOf(document.text.toString(), name) ?: continue
      return RenameTarget(name, Usage(SymbolLocation(document.file, declaration)))
    }
    return null
  }

  override fun usages(target: RenameTarget): Flow<Usage> = flow {
    for (document in openDocuments()) {
      for (range in occurrences(document.text.toString(), target.name)) emit(Usage(SymbolLocation(document.file, range)))
    }
  }

  override suspend fun computeRename(target: RenameTarget, newName: String): GlobalDiff = renameEverywhere(target.name, newName)
}

private val topLevelDeclaration = Regex("^(?:fun|class|interface|object|val|var)\\s+([A-Za-z_]\\w*)", RegexOption.MULTILINE)

class BackendFileRenameMove : FileRenameMoveApi {
  /** A file named after the class it declares: the class takes the new name. */
  override suspend fun collectRenameSideEffects(file: FileAddress, newName: String): GlobalDiff {
    val text = openDocument(FileDescriptor(file.toString()))?.text?.toString() ?: return GlobalDiff(emptyMap())
    val oldClass = File(file.toString()).nameWithoutExtension
    val newClass = newName.substringBeforeLast('.')
    val declared = Regex("\\b(?:class|interface|object)\\s+${Regex.escape(oldClass)}\\b").containsMatchIn(text)
    return if (!declared || oldClass == newClass) GlobalDiff(emptyMap()) else renameEverywhere(oldClass, newClass)
  }

  /** The files take the package of the folder they move to; the imports of their declarations follow. */
  override suspend fun collectMoveSideEffects(files: List<FileAddress>, target: FileAddress): GlobalDiff {
    val root = SharedProjectRootEntity.all().firstOrNull()?.path ?: return GlobalDiff(emptyMap())
    val newPackage = File(target.toString()).relativeTo(File(root)).path.replace(File.separatorChar, '.')
    val newTexts = openDocuments().associateWith { it.text.toString() }.toMutableMap()
    for (file in files) {
      val document = openDocument(FileDescriptor(file.toString())) ?: continue
      val text = newTexts.getValue(document)
      val oldPackage = packageLine.find(text)?.groupValues?.get(1) ?: ""
      if (oldPackage == newPackage) continue
      newTexts[document] = when {
        packageLine.containsMatchIn(text) -> text.replace(packageLine, if (newPackage.isEmpty()) "" else "package $newPackage")
        else -> "package $newPackage\n\n$text"
      }
      for (name in topLevelDeclaration.findAll(text).map { it.groupValues[1] }) {
        val oldImport = Regex("^import\\s+${Regex.escape(if (oldPackage.isEmpty()) name else "$oldPackage.$name")}[ \\t]*$", RegexOption.MULTILINE)
        for (other in newTexts.keys.filter { it != document }) {
          newTexts[other] = newTexts.getValue(other).replace(oldImport, "import ${if (newPackage.isEmpty()) name else "$newPackage.$name"}")
        }
      }
    }
    return GlobalDiff(newTexts.filter { (document, text) -> text != document.text.toString() }
                        .map { (document, text) -> FileAddress.of(document.file.path) to VersionedOperation(document.timestamp, textDiff(document.text.toString(), text)) }
                        .toMap())
  }
}
