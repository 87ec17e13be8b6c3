/*
 * Draws the description header as an error message view, padded 14 dp on each side, 12 dp above
 * and 10 dp below.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import noria.NoriaContext

internal class DescriptionHeaderContent(private val altEnterState: AltEnterEntity) : @Composable (NoriaContext) -> Unit {
    @Composable override fun invoke(scope: NoriaContext) {
        // Requires a non-null descriptionHeader, which DescriptionHeaderBox checks before building
        // this content.
        scope.ErrorMessageView(
            tooltipData = altEnterState.descriptionHeader!!,
            modifier = Modifier
                .padding(horizontal = 14.dp)
                .padding(top = 12.dp, bottom = 10.dp),
        )
    }
}
