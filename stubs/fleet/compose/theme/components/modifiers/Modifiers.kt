/* Stand-in for the host's component modifiers (fleet.compose.theme.components.modifiers): a context menu of a component. */
package fleet.compose.theme.components.modifiers

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.menuActions
import noria.LocalNoriaContext
import noria.ui.core.contextActions

/** The host shows [items] in a menu on a right click; the shell offers them as actions (`menu/<title>`) while the component is drawn. */
fun Modifier.menu(items: () -> List<MenuItem>): Modifier = composed {
  contextActions(*menuActions(items(), LocalNoriaContext.current.actionContext).toTypedArray())
}

/** The text shown when the pointer rests here: kept as the part's description. */
fun Modifier.tooltip(text: String): Modifier = semantics { contentDescription = text }

/** A tooltip naming the action [id] too (its shortcut, in the host). */
fun Modifier.tooltip(text: String, id: String? = null): Modifier = tooltip(text)

/** A tooltip naming the shortcut of [trigger] too. */
fun Modifier.tooltip(text: String, trigger: noria.model.CommonTrigger?): Modifier = tooltip(text)

/** A tooltip that [content] draws when the pointer rests here: the shell has no pointer resting, so it is not drawn. */
fun Modifier.tooltip(content: @Composable noria.NoriaContext.() -> Unit): Modifier = this

/** Fades the list's content out at its top and bottom edges over [height] while scrolled there: the shell draws the content plain. */
fun Modifier.fadeVerticalEdges(height: androidx.compose.ui.unit.Dp, scrollState: Any?): Modifier = this
