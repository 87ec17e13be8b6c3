/* Stand-in for the host's frontend buttons (fleet.frontend.ui.components): a ghost button that performs a trigger. */
package fleet.frontend.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.Icon
import fleet.frontend.icons.IconKey
import noria.NoriaContext
import noria.model.performAction
import noria.model.CommonTrigger

/** A borderless button showing [icon]; a click performs [trigger] as its key would. */
@Composable
fun NoriaContext.ActionGhostButton(trigger: CommonTrigger, icon: IconKey, modifier: Modifier = Modifier) {
  val context = actionContext
  Icon(icon, modifier = modifier.clickable { performAction(context, trigger) }.padding(2.dp))
}
