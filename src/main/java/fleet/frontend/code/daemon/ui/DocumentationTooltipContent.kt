/*
 * Composable renderer for a documentation tooltip entity; it calls documentationView with true,
 * where the popup renderer passes false.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import fleet.frontend.code.documentation.DocumentationTooltipEntity
import noria.NoriaContext

internal object DocumentationTooltipContent : @Composable (NoriaContext, DocumentationTooltipEntity) -> Unit {
  @Composable override fun invoke(recomposer: NoriaContext, data: DocumentationTooltipEntity) =
    recomposer.documentationView(data, true)
}
