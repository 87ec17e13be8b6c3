/*
 * Stand-in for the host's documents (fleet.common.document), continued: positions in a document,
 * and the code profile under which the backend knows a document.
 */
package fleet.common.document

import fleet.api.DocumentLocation

/** An offset of a document, as the backend's services take it. */
data class SourcePosition(val document: DocumentEntity, val offset: Long)

/** How the language backend knows a document: [location] is null where it does not. */
data class DocumentCodeProfile(val location: DocumentLocation?)

/** Every document opened from a file is known to the backend under that file. */
fun getDocumentCodeProfile(document: DocumentEntity): DocumentCodeProfile? =
  DocumentCodeProfile(document.documentFile?.fileAddress)

val DocumentEntity.documentCodeProfile: DocumentCodeProfile? @JvmName("codeProfileOf") get() = getDocumentCodeProfile(this)
