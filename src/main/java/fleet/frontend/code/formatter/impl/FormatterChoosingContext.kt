package fleet.frontend.code.formatter.impl

import fleet.protocol.code.formatter.FormatterDescriptor

/**
 * Supplies what formatter selection needs: suspending lists of local and workspace formatter
 * descriptors, an optional formatter name and a smart-mode flag.
 */
interface FormatterChoosingContext {
  suspend fun localFormatters() : List<FormatterDescriptor>
  suspend fun wsFormatters(): List<FormatterDescriptor>
  val formatterName: String?
  val fleetFormatterOnlySmartMode: Boolean
}
