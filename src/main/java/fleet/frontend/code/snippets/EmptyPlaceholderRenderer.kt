package fleet.frontend.code.snippets

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import noria.NoriaContext

private object EmptyPlaceholderRenderer : (NoriaContext, EmptyPlaceholder) -> Unit {
  override fun invoke(context: NoriaContext, emptyPlaceholder: EmptyPlaceholder) {
    context.Spacer(Modifier.width(4.dp))
  }
}
