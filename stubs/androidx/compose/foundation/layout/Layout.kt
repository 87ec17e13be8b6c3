/* Stand-in for what the host's own Compose build adds to androidx.compose.foundation.layout: layouts called on a NoriaContext. */
package androidx.compose.foundation.layout

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import noria.NoriaContext

/** A column that, with [autoScroll], scrolls when its content is taller than it. */
@Composable
fun NoriaContext.Column(modifier: Modifier = Modifier, autoScroll: Boolean, content: @Composable ColumnScope.() -> Unit) {
  Column(if (autoScroll) modifier.verticalScroll(rememberScrollState()) else modifier, content = content)
}

@Composable
fun NoriaContext.Spacer(modifier: Modifier) {
  space(modifier)
}

/** Compose's own spacer, called where no NoriaContext could take the call. */
@Composable
private fun space(modifier: Modifier) {
  Spacer(modifier)
}

/** A column whose children take its minimum width ([propagateMinConstraints]). */
@Composable
fun NoriaContext.Column(propagateMinConstraints: Boolean, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
  Column(if (propagateMinConstraints) modifier.width(IntrinsicSize.Max) else modifier, content = content)
}

@Composable
fun NoriaContext.Box(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) = box(modifier, content)

@Composable
fun NoriaContext.Column(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = column(modifier, content)

/** Compose's own box and column, called where no NoriaContext could take the call. */
@Composable
private fun box(modifier: Modifier, content: @Composable BoxScope.() -> Unit) = Box(modifier, content = content)

@Composable
private fun column(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) = Column(modifier, content = content)

/** A box on a NoriaContext whose children stand where [contentAlignment] puts them. */
@Composable
fun NoriaContext.Box(modifier: Modifier = Modifier, contentAlignment: androidx.compose.ui.Alignment, content: @Composable BoxScope.() -> Unit) =
  alignedBox(modifier, contentAlignment, content)

@Composable
private fun alignedBox(modifier: Modifier, contentAlignment: androidx.compose.ui.Alignment, content: @Composable BoxScope.() -> Unit) =
  Box(modifier, contentAlignment = contentAlignment, content = content)

@Composable
fun NoriaContext.Row(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) = row(modifier, content)

@Composable
fun NoriaContext.BoxWithConstraints(modifier: Modifier = Modifier, content: @Composable BoxWithConstraintsScope.() -> Unit) =
  boxWithConstraints(modifier, content)

/** Compose's own row and box with constraints, called where no NoriaContext could take the call. */
@Composable
private fun row(modifier: Modifier, content: @Composable RowScope.() -> Unit) = Row(modifier, content = content)

@Composable
private fun boxWithConstraints(modifier: Modifier, content: @Composable BoxWithConstraintsScope.() -> Unit) = BoxWithConstraints(modifier, content = content)
