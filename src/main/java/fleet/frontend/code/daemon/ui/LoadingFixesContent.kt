/*
 * Row shown while fixes load; its children come from LoadingFixesRowContent built with the same
 * text color, and textColor is listed in the RTclosure array as the one value the closure
 * captures.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import noria.NoriaContext
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal class LoadingFixesContent(private val textColor: Color) : @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(context: NoriaContext) {
    RTenterScope(context, 514)
    context.Row(content = RTclosure(arrayOf<Any?>(textColor)) { LoadingFixesRowContent(textColor)(this) })
    RTexitScope(context)
  }
}
