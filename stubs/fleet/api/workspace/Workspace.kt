/* Stand-in for the host's workspace locations (fleet.api.workspace): the file whose text a document shows. */
package fleet.api.workspace

import fleet.api.FileAddress

/** The file [fileAddress] as a document shows it ([readOnly]: not to be edited there), with or without its errors highlighted. */
data class DocumentLocation(val fileAddress: FileAddress, val readOnly: Boolean, val errorHighlighting: Boolean = true)

/** The same location, its errors not highlighted. */
fun DocumentLocation.withoutErrorHighlighting(): DocumentLocation = copy(errorHighlighting = false)
