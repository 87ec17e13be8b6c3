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
