/* Stand-in for the host's document markup (fleet.frontend.document): intervals of a document that the editors draw (the shell's `show` lists them): highlights, postlines, interlines, inlays, gutter widgets, on a layer. */
package fleet.frontend.document

import andel.intervals.Intervals
import andel.lines.Inlay
import andel.lines.Interline
import andel.lines.Postline
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.get
import fleet.common.document.DocumentComponentEntity
import kotlinx.serialization.builtins.serializer
import noria.model.components.editor.MarkupData

interface DocumentMarkupEntity : DocumentComponentEntity {
  val intervals: Intervals<Long, MarkupData>? get() = this[intervalsAttr]
  val postlines: Intervals<Long, Postline>? get() = this[postlinesAttr]
  val interlines: Intervals<Long, Interline>? get() = this[interlinesAttr]
  val inlays: Intervals<Long, Inlay>? get() = this[inlaysAttr]

  companion object : Mixin<DocumentMarkupEntity>(DocumentMarkupEntity::class, DocumentComponentEntity) {
    val intervalsAttr = optionalTransient<Intervals<Long, MarkupData>>("intervals")
    val postlinesAttr = optionalTransient<Intervals<Long, Postline>>("postlines")
    val interlinesAttr = optionalTransient<Intervals<Long, Interline>>("interlines")
    val inlaysAttr = optionalTransient<Intervals<Long, Inlay>>("inlays")
    val gutterWidgetsAttr = optionalTransient<Intervals<Long, MarkupData>>("gutterWidgets")
    /** Markup of a higher layer is drawn over that of a lower one. */
    val layerAttr = optionalValue("layer", Int.serializer())
    val debugNameAttr = optionalValue("debugName", String.serializer())
  }
}
