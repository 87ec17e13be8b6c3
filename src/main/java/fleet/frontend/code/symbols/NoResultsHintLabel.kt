/*
 * Wraps the content from NoResultsHintColumn in a horizontally centered Column and passes the
 * smart mode state through unchanged.
 */
package fleet.frontend.code.symbols

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import fleet.common.smartMode.SmartModeState
import noria.NoriaContext

internal fun NoResultsHintLabel(smartModeState: SmartModeState): @Composable (NoriaContext) -> Unit = { context ->
  Column(
    horizontalAlignment = Alignment.CenterHorizontally,
    content = NoResultsHintColumn(smartModeState)
  )
}
