/*
 * Renders an action button's label in a row: the given text, a 4dp gap, then a shortcut label for
 * the given trigger or the action id.
 */
package fleet.frontend.code.inlineCompletion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.UiText

import noria.NoriaContext
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.ui.components.shortcutLabel

private class ActionLabelRowContent(private val text: String, private val shortcut: CommonTrigger?, private val actionId: ActionId) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(row: RowScope) {
    // The row scope must also be a NoriaContext; the calls below resolve against it, and any other
    // scope makes this cast throw.
    with(row as NoriaContext) {
      UiText(text)
      Spacer(Modifier.width(4.dp))
      // Falls back to the action's own shortcut when no explicit trigger is given
      shortcutLabel(shortcut ?: actionId)
    }
  }
}
