/*
 * Composable dialog renderer that passes the whole dialog entity to unresolvedSymbolDialogView on
 * the given Noria context, fitting the three-argument renderer function type.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import fleet.frontend.code.documentation.UnresolvedSymbolDialogDataEntity
import fleet.frontend.layout.DialogEntity
import fleet.frontend.navigation.RenderOptions
import noria.NoriaContext

private object UnresolvedSymbolDialogRenderer
  : @Composable (NoriaContext, DialogEntity<UnresolvedSymbolDialogDataEntity>, RenderOptions) -> Unit {
  @Composable override fun invoke(dialogRenderer: NoriaContext,
                      entity: DialogEntity<UnresolvedSymbolDialogDataEntity>,
                      options: RenderOptions) =
    dialogRenderer.unresolvedSymbolDialogView(entity)
}
