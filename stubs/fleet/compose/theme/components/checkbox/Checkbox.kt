/* Stand-in for the host's checkbox (fleet.compose.theme.components.checkbox), on real Compose. */
package fleet.compose.theme.components.checkbox

import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A box ticked where [value], then [content]; a click hands the other value to [onValueChange]. */
@Composable
fun Checkbox(value: Boolean, onValueChange: (Boolean) -> Unit, verticalAlignment: Alignment.Vertical = Alignment.CenterVertically, content: @Composable () -> Unit) {
  Row(Modifier.clickable { onValueChange(!value) }, verticalAlignment = verticalAlignment) {
    Box(Modifier.size(12.dp).border(1.dp, Color.Gray).background(if (value) Color(0xFF3574F0) else Color.Transparent))
    content()
  }
}
