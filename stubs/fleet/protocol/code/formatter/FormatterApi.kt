/* Stand-in for the host's formatter protocol (fleet.protocol.code.formatter): what the language backend and the host's formatters answer. */
package fleet.protocol.code.formatter

import andel.text.TextRange
import fleet.api.DocumentLocation
import fleet.api.FileDescriptor
import fleet.api.SourceRange
import fleet.api.workspace.document.VersionedOperation
import fleet.common.topology.ServiceKey

enum class FormatterLocation { Local, Host }

/** A formatter that can be chosen: by [id], where it runs, whether it formats ranges, whether it needs smart mode. */
data class FormatterDescriptor(
  val name: String,
  val location: FormatterLocation,
  val isBackendAvailable: Boolean,
  val canEnforceBackendFormatter: Boolean,
) {
  val id: String get() = name
  val canFormatRanges: Boolean get() = isBackendAvailable
  val requiresSmartMode: Boolean get() = canEnforceBackendFormatter
}

sealed class FormattingResult {
  data class Success(val operation: VersionedOperation) : FormattingResult()
  data class CouldNotBeInvoked(val msg: String) : FormattingResult()
  data class InvocationFailure(val msg: String) : FormattingResult()
}

data class FormattingSettings(val tabSize: Int, val insertSpaces: Boolean)

data class FormattingFallbackSettings(
  val genericOptions: FormattingSettings,
  val defaultsPerMediaType: Map<String, FormattingSettings>,
)

/** The language backend's formatter. */
interface FormatterApi {
  suspend fun canFormat(location: DocumentLocation): Boolean
  suspend fun reformatDocument(location: DocumentLocation, ranges: List<TextRange>, options: List<String>): VersionedOperation?
  suspend fun optimizeImports(file: FileDescriptor): VersionedOperation?
  /** The indent settings to format with where the file itself sets none. */
  suspend fun updateFallbackSettings(settings: FormattingFallbackSettings)

  companion object : ServiceKey<FormatterApi>
}

/** The host's own formatters. */
interface WsFormatterApi {
  suspend fun availableFormattersForFile(location: DocumentLocation): List<FormatterDescriptor>
  suspend fun allAvailableFormatterNames(): List<String>
  suspend fun formatFile(formatterId: String, file: FileDescriptor): FormattingResult
  suspend fun formatRanges(formatterId: String, location: DocumentLocation, ranges: List<SourceRange>): FormattingResult

  companion object : ServiceKey<WsFormatterApi>
}
