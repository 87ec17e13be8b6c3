/*
 * Composable popup content that renders the completion list for the given completion session
 * inside the supplied Noria context.
 */
package fleet.frontend.code.completion

import fleet.frontend.code.completion.ui.CompletionList
import androidx.compose.runtime.Composable
import noria.NoriaContext

object CompletionPopupContent : @Composable (NoriaContext, CompletionSessionEntity) -> Unit {
  @Composable override fun invoke(context: NoriaContext, dbCompletion: CompletionSessionEntity) {
    context.CompletionList(dbCompletion)
  }
}
