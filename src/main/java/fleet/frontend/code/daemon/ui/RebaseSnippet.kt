/*
 * Moves a snippet that a backend edit placed onto the text as it stands after the edits that came
 * with it, so that its placeholders cover the text they were placed on.
 */
package fleet.frontend.code.daemon.ui

import andel.operation.Sticky
import andel.operation.composeAll
import andel.operation.transformOnto
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.exists
import fleet.common.document.DocumentEntity
import fleet.common.document.editLog
import fleet.common.document.timestamp
import fleet.protocol.code.snippets.PlacementSnippet

/**
 * [snippet]'s segments stand in the text of the one document edited between [dbBefore] and
 * [dbAfter], as the first edit made between them left it; the later edits of that span move them.
 * Null where no document or several were edited, or a segment falls outside the text.
 */
fun rebaseSnippet(snippet: PlacementSnippet, dbBefore: DB, dbAfter: DB): PlacementSnippet? {
  val edited = asOf(dbAfter) { DocumentEntity.all() }.mapNotNull { document ->
    val before = asOf(dbBefore) { document.takeIf { it.exists() }?.timestamp } ?: return@mapNotNull null
    val (after, log) = asOf(dbAfter) { document.timestamp to document.editLog }
    if (after > before) Triple(document, log.operations.subList(before.toInt(), after.toInt()), asOf(dbAfter) { document.text.charCount }) else null
  }
  val (_, operations, length) = edited.singleOrNull() ?: return null
  val later = composeAll(operations.drop(1))
  val segments = snippet.segments.map { segment ->
    segment.copy(range = segment.range.transformOnto(later, Sticky.RIGHT))
  }
  if (segments.any { it.range.end > length }) return null
  return snippet.copy(segments = segments)
}
