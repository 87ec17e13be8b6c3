/*
 * Renders the identifier-usages postline for an editor line: the attached postlines are reduced to
 * one, and its content is placed with end padding taken from the editor meta's scrollbar area
 * width, converted to dp through the theme density.
 */
package fleet.frontend.code.daemon.ui

import andel.editor.Editor
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.density
import fleet.frontend.code.daemon.IdentifierUsagesPostline
import fleet.frontend.postlineRenderer
import fleet.util.openmap.BoundedOpenMap
import fleet.util.singleOrNullOrThrow
import noria.ui.components.editor.EditorVerticalScrollbarAreaWidth
import noria.ui.withModifier

internal val identifierUsagesPostlineRenderer = postlineRenderer { postlines: List<Pair<Long, IdentifierUsagesPostline>>, meta: BoundedOpenMap<Editor, Any> ->
  val postline = postlines.map(Pair<Long, IdentifierUsagesPostline>::second).singleOrNullOrThrow()
  // the end padding keeps the postline clear of the editor's vertical scrollbar
  withModifier(Modifier.padding(
    start = 0.dp,
    top = 0.dp,
    end = with(density) { meta.get(EditorVerticalScrollbarAreaWidth)?.toDp() } ?: 0.dp,
    bottom = 0.dp)) {
    identifierUsagesPostlineContent(postline).place()
  }
}
