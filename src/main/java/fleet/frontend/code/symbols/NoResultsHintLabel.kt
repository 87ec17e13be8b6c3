package fleet.frontend.code.symbols

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Alignment
import fleet.common.smartMode.SmartModeState
import noria.NoriaContext

internal class NoResultsHintLabel(private val smartModeState: SmartModeState) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) = context.Column(
    horizontalAlignment = Alignment.CenterHorizontally,
    content = NoResultsHintColumn(smartModeState)
  )
}
