/* Stand-in for the host's document markup (fleet.frontend.document): intervals of a document that the editors draw (the shell's `show` lists them). */
package fleet.frontend.document

import andel.intervals.Intervals
import andel.lines.Inlay
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.get
import fleet.common.document.DocumentComponentEntity
import noria.model.components.editor.MarkupData

interface DocumentMarkupEntity : DocumentComponentEntity {
  val intervals: Intervals<Long, MarkupData>? get() = this[intervalsAttr]
  val inlays: Intervals<Long, Inlay>? get() = this[inlaysAttr]

  companion object : Mixin<DocumentMarkupEntity>(DocumentMarkupEntity::class, DocumentComponentEntity) {
    val intervalsAttr = optionalTransient<Intervals<Long, MarkupData>>("intervals")
    val inlaysAttr = optionalTransient<Intervals<Long, Inlay>>("inlays")
  }
}
