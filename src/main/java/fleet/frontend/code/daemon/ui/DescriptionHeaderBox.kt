/*
 * Shows the problem description area only when the state has a description header, capping its
 * height at 350 dp and filling it with DescriptionScrollContent.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import noria.NoriaContext

internal class DescriptionHeaderBox(private val altEnterState: AltEnterEntity) : @Composable (NoriaContext) -> Unit {
    @Composable override fun invoke(context: NoriaContext) {
        // This null check is what lets DescriptionHeaderContent read the header with !!.
        if (altEnterState.descriptionHeader != null) {
            context.Box(
                Modifier
                    .heightIn(max = 350.dp),
            ) {
                DescriptionScrollContent(altEnterState).invoke(this)
            }
        }
    }
}
