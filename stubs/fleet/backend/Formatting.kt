/*
 * Stand-in for the language backend's formatter: re-indents lines by bracket depth, with the
 * indent settings that the frontend handed in, trims trailing spaces, and optimizes imports.
 */
package fleet.backend

import andel.text.TextRange
import fleet.api.DocumentLocation
import fleet.api.FileDescriptor
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.timestamp
import andel.text.replaceOperation
import fleet.protocol.code.formatter.FormattingSettings
import fleet.protocol.code.formatter.FormattingFallbackSettings
import fleet.common.document.getMediaType
import fleet.protocol.code.formatter.FormatterApi

class BackendFormatter : FormatterApi {
  /** The indent settings to format with, as the frontend handed them in. */
  @Volatile var settings: FormattingFallbackSettings =
    FormattingFallbackSettings(FormattingSettings(tabSize = 4, insertSpaces = true), emptyMap())

  override suspend fun updateFallbackSettings(settings: FormattingFallbackSettings) {
    this.settings = settings
  }

  override suspend fun canFormat(location: DocumentLocation): Boolean = openDocument(location) != null

  override suspend fun reformatDocument(location: DocumentLocation, ranges: List<TextRange>, options: List<String>): VersionedOperation? {
    val document = openDocument(location) ?: return null
    val text = document.text.toString()
    val lines = text.split('\n')
    val lineStarts = lines.runningFold(0L) { acc, l -> acc + l.length + 1 }
    fun inRanges(i: Int) = ranges.any { r -> lineStarts[i] <= r.end && r.start <= lineStarts[i] + lines[i].length }
    val options = document.getMediaType()?.let { settings.defaultsPerMediaType[it.mediaType] } ?: settings.genericOptions
    val unit = if (options.insertSpaces) " ".repeat(options.tabSize) else "\t"
    var depth = 0
    val formatted = lines.mapIndexed { i, line ->
      val content = line.trim()
      val leadingClosers = codeOf(content).takeWhile { it in "})]" }.length
      val result = if (!inRanges(i)) line
        else if (content.isEmpty()) ""
        else unit.repeat(maxOf(0, depth - leadingClosers)) + content
      depth = maxOf(0, depth + depthChange(content))
      result
    }
    return VersionedOperation(document.timestamp, lineDiff(lines, formatted))
  }

  /** Sorts the imports, drops repeated ones and those whose name the file never uses. */
  override suspend fun optimizeImports(file: FileDescriptor): VersionedOperation? {
    val document = openDocument(file) ?: return null
    val lines = document.text.toString().split('\n')
    val importLines = lines.indices.filter { lines[it].trim().startsWith("import ") }
    if (importLines.isEmpty()) return VersionedOperation(document.timestamp, andel.operation.Operation.empty())
    val body = lines.filterIndexed { i, _ -> i !in importLines }.joinToString("\n") { codeOf(it) }
    val kept = importLines.map { lines[it].trim() }.distinct().sorted().filter { import ->
      val name = import.removePrefix("import ").substringAfter(" as ").substringAfterLast('.').trim()
      name == "*" || Regex("\\b${Regex.escape(name)}\\b").containsMatchIn(body)
    }
    val first = importLines.first()
    val last = importLines.last()
    val block = lines.subList(first, last + 1).filterIndexed { i, _ -> (first + i) !in importLines }
    val newLines = lines.subList(0, first) + kept + block.filter { it.isNotBlank() } + lines.subList(last + 1, lines.size)
    return VersionedOperation(document.timestamp, textDiff(document.text.toString(), newLines.joinToString("\n")))
  }
}
