/* Stand-in for the host UI framework's layout (noria.ui), on Compose. */
package noria.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import noria.LocalNoriaContext
import noria.NoriaContext
/** Lays [body] out in a box with [modifier], whose least size reaches [body] too. */
@Composable
fun NoriaContext.withModifier(modifier: Modifier, body: @Composable NoriaContext.() -> Unit) {
  Box(modifier, propagateMinConstraints = true) { body() }
}

/** Composes [body] with [modifier] applied around it, its least size too. */
@Composable
fun withModifier(modifier: Modifier, body: @Composable NoriaContext.() -> Unit) {
  Box(modifier, propagateMinConstraints = true) { LocalNoriaContext.current.body() }
}

/** The scope of a row that the host lays out: also the context of the UI in it. */
class NoriaRowScope(context: NoriaContext, scope: androidx.compose.foundation.layout.RowScope) : NoriaContext(context.actionContext), androidx.compose.foundation.layout.RowScope by scope

/** The scope of a column that the host lays out: also the context of the UI in it. */
class NoriaColumnScope(context: NoriaContext, scope: androidx.compose.foundation.layout.ColumnScope) : NoriaContext(context.actionContext), androidx.compose.foundation.layout.ColumnScope by scope
