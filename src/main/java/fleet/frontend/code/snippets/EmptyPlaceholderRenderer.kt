/*
 * Registers an inlay renderer for EmptyPlaceholder values that draws a fixed 4 dp horizontal
 * spacer, so an empty placeholder still takes up visible width.
 */
package fleet.frontend.code.snippets

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.frontend.inlayRenderer
import fleet.kernel.plugins.ContributionScope

import noria.NoriaContext

private object EmptyPlaceholderRenderer : @Composable (NoriaContext, EmptyPlaceholder) -> Unit {
  @Composable
  override fun invoke(context: NoriaContext, emptyPlaceholder: EmptyPlaceholder) {
    context.Spacer(Modifier.width(4.dp))
  }
}

/** Draws the inlay of an empty placeholder. */
fun ContributionScope.emptyPlaceholderUIExt() {
  // The lambda's receiver is passed through as the NoriaContext argument.
  inlayRenderer(EmptyPlaceholder::class) { emptyPlaceholder -> EmptyPlaceholderRenderer(this, emptyPlaceholder) }
}
