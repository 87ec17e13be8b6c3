/* Stand-in for the host's inline diff markup (fleet.diff.frontend): the changed lines of an editor that shows an inline diff, marked as added or removed. */
package fleet.diff.frontend

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.text.textLines
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.EditorEntity
import fleet.diff.common.InlineDiff
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.layout
import noria.model.components.editor.MarkupData
import noria.model.components.editor.TextAttributesKey

/** The look of a line that a diff adds, and of one that it removes. */
val diffInserted = TextAttributesKey("diff.inserted")
val diffDeleted = TextAttributesKey("diff.deleted")

/** Marks the lines of [editor] (it shows the lines of [diff], one a line) that the diff changed, in the editor's own markup. */
fun createInlineDiffMarkup(changeScope: ChangeScope, diff: InlineDiff, editor: EditorEntity) {
  val layout = editor.layout ?: return
  val lines = editor.document.text.view().textLines()
  val marks = diff.lines.withIndex().filter { it.value.changed }.map { (index, line) ->
    val textLine = lines[index.toLong()]
    Interval<Long, MarkupData>(EditorLayoutEntity.nextId.getAndIncrement(), textLine.fromChar, textLine.toChar, false, false,
                               if (line.added) diffInserted else diffDeleted)
  }
  val markup = layout.editorMarkup
  with(changeScope) {
    layout[EditorLayoutEntity.EditorMarkupAttr] = markup.copy(intervals = Intervals.keepingCollapsed().fromIntervals(markup.intervals.asIterable() + marks))
  }
}
