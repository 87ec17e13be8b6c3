/* Stand-in for the host's formatter contract (fleet.common.code.formatter), which formatters of any plugin implement. */
package fleet.common.code.formatter

import andel.operation.CapturedTextRange
import andel.operation.captureTextRange
import andel.text.TextRange
import fleet.common.document.DocumentEntity
import fleet.common.document.asDocument
import fleet.common.settings.SettingsKey
import fleet.protocol.code.formatter.FormatterDescriptor
import fleet.protocol.code.formatter.FormattingResult
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

interface Formatter {
  suspend fun formatDocument(document: DocumentEntity): FormattingResult
  suspend fun mayFormatDocument(document: DocumentEntity): Boolean
  fun requiresSmartMode(document: DocumentEntity): Boolean
}

/** A formatter of ranges; formatting a document formats its whole text. */
abstract class RangeFormatter : Formatter {
  abstract suspend fun formatRanges(document: DocumentEntity, ranges: List<CapturedTextRange>): FormattingResult

  override suspend fun formatDocument(document: DocumentEntity): FormattingResult =
    formatRanges(document, listOf(document.asDocument().captureTextRange(TextRange(0, document.text.charCount))))
}

data class ApplicableFormatters(
  val selected: FormatterDescriptor?,
  val allAvailable: List<FormatterDescriptor>,
  val preferredFormatterName: String?,
)

object FormatterSettingsKeys {
  val formatter: SettingsKey<String?> = SettingsKey("formatter", null, String.serializer().nullable)
}
