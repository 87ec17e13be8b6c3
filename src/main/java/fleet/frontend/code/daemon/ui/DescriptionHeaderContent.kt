package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import noria.NoriaContext

internal class DescriptionHeaderContent(private val altEnterState: AltEnterEntity) : (NoriaContext) -> Unit {
    override fun invoke(scope: NoriaContext) {
        scope.daemonTooltipHeader(
            descriptionHeader = altEnterState.descriptionHeader!!,
            modifier = Modifier
                .padding(horizontal = 14.dp)
                .padding(top = 12.dp, bottom = 10.dp),
        )
    }
}
