/*
 * Renders the quick fixes as a list view with 6 dp vertical padding and a minimum height of 30 dp.
 * focusableInPopup is set so the list can take focus inside the popup.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import noria.NoriaContext
import noria.ui.components.list.ListModel
import noria.ui.components.list.listView

internal class FixesListContent(private val listModel: ListModel<DaemonFix>) : @Composable (NoriaContext) -> Unit {
    @Composable override fun invoke(context: NoriaContext) {
        context.listView(listModel, Modifier.padding(vertical = 6.dp).heightIn(min = 30.dp), focusableInPopup = true)
    }
}
