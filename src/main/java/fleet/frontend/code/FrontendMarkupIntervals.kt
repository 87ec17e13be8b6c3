/*
 * Writing the frontend markup of a document: its error intervals, or removing its entities when
 * it should show none.
 */
package fleet.frontend.code

import andel.intervals.Interval
import andel.intervals.Intervals
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity
import fleet.frontend.document.DocumentMarkupEntity
import fleet.kernel.SharedChangeScope
import noria.model.components.editor.MarkupData

/**
 * Deletes only the document's components that are DocumentFrontendMarkupEntity; its other
 * components stay.
 */
internal fun SharedChangeScope.removeFrontendMarkupEntities(document: DocumentEntity) {
  entities(DocumentComponentEntity.documentAttr, document).filterIsInstance<DocumentFrontendMarkupEntity>().forEach { delete(it) }
}

context(changeScope: ChangeScope)
internal fun DocumentFrontendMarkupEntity.updateFrontendMarkupIntervals(intervals: List<Interval<Long, MarkupData>>) {
  // Does nothing once the entity is gone, as after removeFrontendMarkupEntities.
  if (exists()) {
    // Replaces the stored intervals with a set built from the whole list, so intervals missing
    // from the list are gone.
    changeScope.set(this, DocumentMarkupEntity.intervalsAttr, Intervals.droppingCollapsed<MarkupData>().fromIntervals(intervals))
  }
}
