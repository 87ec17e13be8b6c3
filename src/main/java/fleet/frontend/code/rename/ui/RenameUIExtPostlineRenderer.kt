/*
 * Renders a rename postline by passing its only entry's postline to renamePostline, ignoring the
 * paired Long and the map.
 */
package fleet.frontend.code.rename.ui

import andel.editor.Editor
import androidx.compose.runtime.Composable
import fleet.frontend.code.rename.RenameInfoPostline
import fleet.util.openmap.BoundedOpenMap
import noria.NoriaContext

internal data object RenameUIExtPostlineRenderer : Renderer<List<Pair<Long, RenameInfoPostline>>, BoundedOpenMap<Editor, Any?>> {
  context(_: NoriaContext)
  @Composable
  override fun invoke(postlines: List<Pair<Long, RenameInfoPostline>>, map: BoundedOpenMap<Editor, Any?>) {
    // single() throws unless the list has exactly one pair.
    renamePostline(postlines.single().second)
  }
}
