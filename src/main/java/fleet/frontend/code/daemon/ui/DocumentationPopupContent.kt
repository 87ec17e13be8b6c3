/*
 * Composable renderer for a documentation popup entity; it calls documentationView with false,
 * where the tooltip renderer passes true.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import fleet.frontend.code.documentation.DocumentationPopupEntity
import noria.NoriaContext

internal object DocumentationPopupContent : @Composable (NoriaContext, DocumentationPopupEntity) -> Unit {
  @Composable override fun invoke(recomposer: NoriaContext, data: DocumentationPopupEntity) =
    recomposer.documentationView(data, false)
}
