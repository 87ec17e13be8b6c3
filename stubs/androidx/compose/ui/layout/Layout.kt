/* Stand-in for what the host's own Compose build adds to androidx.compose.ui.layout: a layout of several contents called on a NoriaContext. */
@file:JvmName("NoriaLayoutKt") // Compose's own LayoutKt stays visible

package androidx.compose.ui.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Constraints
import noria.NoriaContext

/** Lays the [contents] out with [measurePolicy], which gets the measurables of each content apart. */
@Composable
fun NoriaContext.Layout(
  contents: List<@Composable NoriaContext.() -> Unit>,
  modifier: Modifier,
  measurePolicy: MeasureScope.(List<List<Measurable>>, Constraints) -> MeasureResult,
) {
  val context = this
  layoutOfContents(contents.map { content -> @Composable { context.content() } }, modifier) { measurables, constraints -> measurePolicy(measurables, constraints) }
}

@Composable
private fun layoutOfContents(contents: List<@Composable () -> Unit>, modifier: Modifier, measurePolicy: MultiContentMeasurePolicy) =
  Layout(contents, modifier, measurePolicy)

/** Lays the [contents] out with [measurePolicy], which gets the measurables of each content apart. */
@Composable
fun NoriaContext.Layout(
  contents: List<@Composable NoriaContext.() -> Unit>,
  measurePolicy: MultiContentMeasurePolicy,
  modifier: Modifier = Modifier,
) = Layout(contents, modifier) { measurables, constraints -> with(measurePolicy) { measure(measurables, constraints) } }
