/* Stand-in for the host's UI components (noria.ui.components), on real Compose: focus targets and links. */
package noria.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import fleet.compose.theme.components.toldToSink
import noria.NoriaContext
import noria.model.ActionContext

/** A component that can hold the keyboard focus; what it composes sees the action context. */
class FocusTargetScope(actionContext: ActionContext) : NoriaContext(actionContext)

/** A text that runs [onTrigger] when clicked. */
@Composable
fun Link(label: String, onTrigger: () -> Unit) {
  BasicText(label, Modifier.toldToSink(label).clickable { onTrigger() }, style = TextStyle(color = Color.Blue, textDecoration = TextDecoration.Underline))
}
