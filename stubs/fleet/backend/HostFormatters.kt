/*
 * Stand-in for the host's own formatters (WsFormatterApi), served beside the language backend:
 * one formatter, "trimTrailingWhitespace", which trims the ends of the lines of a file or of ranges.
 * It is offered for the files whose language the backend does not format itself.
 */
package fleet.backend

import andel.text.TextRange
import fleet.api.DocumentLocation
import fleet.api.FileDescriptor
import fleet.api.SourceRange
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.getLanguageId
import fleet.common.document.timestamp
import fleet.protocol.code.formatter.FormatterDescriptor
import fleet.protocol.code.formatter.FormatterLocation
import fleet.protocol.code.formatter.FormattingResult
import fleet.protocol.code.formatter.WsFormatterApi

class BackendHostFormatters : WsFormatterApi {
  private val trim = FormatterDescriptor("trimTrailingWhitespace", FormatterLocation.Host, true, false)

  override suspend fun availableFormattersForFile(location: DocumentLocation): List<FormatterDescriptor> =
    if (openDocument(location)?.getLanguageId()?.id in setOf(null, "text")) listOf(trim) else emptyList()

  override suspend fun allAvailableFormatterNames(): List<String> = listOf(trim.id)

  override suspend fun formatFile(formatterId: String, file: FileDescriptor): FormattingResult =
    formatRanges(formatterId, file, listOf(SourceRange(file, TextRange(0L, Long.MAX_VALUE))))

  override suspend fun formatRanges(formatterId: String, location: DocumentLocation, ranges: List<SourceRange>): FormattingResult {
    if (formatterId != trim.id) return FormattingResult.CouldNotBeInvoked("no host formatter $formatterId")
    val document = openDocument(location)
    if (document == null || availableFormattersForFile(location).isEmpty()) return FormattingResult.InvocationFailure("$formatterId can not format $location")
    val lines = document.text.toString().split('\n')
    val starts = lines.runningFold(0L) { acc, l -> acc + l.length + 1 }
    val trimmed = lines.mapIndexed { i, line ->
      if (ranges.any { it.range.start <= starts[i] + line.length && starts[i] <= it.range.end }) line.trimEnd(' ', '\t') else line
    }
    return FormattingResult.Success(VersionedOperation(document.timestamp, lineDiff(lines, trimmed)))
  }
}
