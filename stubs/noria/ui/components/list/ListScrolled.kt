/* Stand-in for the host UI framework's lists (noria.ui.components.list): a list drawn with its scroll state. */
package noria.ui.components.list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.ui.core.ScrollState

/** The rows of [model], scrolled as [scrollState] keeps (the shell's drawing does not scroll); [focused] where the list has the keyboard. */
@Composable
fun <T> NoriaContext.listView(model: ListModel<T>, modifier: Modifier, scrollState: MutableState<ScrollState?>, focused: Boolean) {
  listView(model, modifier, focusableInPopup = focused)
}
