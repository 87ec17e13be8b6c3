/* Stand-in for the host's theme (fleet.compose.theme): one plain theme, surfaces and the popup frame, on real Compose. */
package fleet.compose.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.keys.ThemeKey
import fleet.compose.theme.keys.ThemeKeys
import noria.NoriaContext

/** The colours of the keys. */
class Theme {
  operator fun get(key: ThemeKey): Color = key.color
  operator fun get(key: fleet.compose.theme.keys.ThemeKindKey): fleet.compose.theme.keys.ThemeKind = key.kind

  operator fun get(key: fleet.compose.theme.keys.TextStyleKey): androidx.compose.ui.text.TextStyle = key.style

  /** The text spec of a text style of the theme. */
  fun textSpec(style: fleet.compose.theme.keys.TextStyleKey): fleet.compose.theme.text.TextSpec = fleet.compose.theme.text.TextSpec(style)
}

private val plainTheme = Theme()

fun getTheme(): Theme = plainTheme

val theme: Theme @JvmName("theme") get() = plainTheme

enum class Edge { Top, Bottom, Start, End }

/** A background of [shape] with a border: around the shape, or only along [edges]. */
fun Modifier.surface(backgroundColor: Color, borderWidth: Dp = Dp.Hairline, borderColor: Color, shape: Shape, edges: Set<Edge>? = null): Modifier =
  if (edges == null) background(backgroundColor, shape).border(borderWidth, borderColor, shape)
  else background(backgroundColor, shape).drawBehind {
    if (Edge.Top in edges) drawRect(borderColor, size = Size(size.width, borderWidth.toPx()))
  }

/** A background of [shape] with a border of the theme's [borderThickness]. */
fun Modifier.surface(backgroundColor: Color, borderThickness: fleet.compose.theme.components.Thickness, borderColor: Color, shape: Shape): Modifier =
  surface(backgroundColor, borderThickness.width, borderColor, shape)

/** The same with the border drawn on [edges] only. */
fun Modifier.surface(backgroundColor: Color, borderThickness: fleet.compose.theme.components.Thickness, borderColor: Color, shape: Shape, edges: Set<Edge>?): Modifier =
  surface(backgroundColor, borderThickness.width, borderColor, shape, edges)

/** The frame of a popup: its background and a thin border. */
fun getDefaultPopupModifier(): Modifier =
  Modifier.background(getTheme()[ThemeKeys.popupBackground]).border(1.dp, getTheme()[ThemeKeys.separatorDefault])

/** The frame of a popup. */
val NoriaContext.defaultPopupModifier: Modifier
  get() = Modifier.background(theme[ThemeKeys.popupBackground]).border(1.dp, theme[ThemeKeys.border])

/** The theme where [this] composes. */
val NoriaContext.theme: Theme @JvmName("themeOf") get() = plainTheme

/** A background [fill] of [shape] with a border of [strokeThickness] in [strokeColor]. */
fun Modifier.surface(fill: Color, strokeThickness: Dp, strokeColor: Color, shape: Shape): Modifier =
  surface(fill, strokeThickness, strokeColor, shape, null)

/** The density of the UI: the shell draws at one pixel a dp. */
val density: androidx.compose.ui.unit.Density @JvmName("densityValue") get() = androidx.compose.ui.unit.Density(1f)

/** A theme key of a text style. */
@Suppress("UNUSED_TYPEALIAS_PARAMETER")
typealias ThemeKey<T> = fleet.compose.theme.keys.TextStyleKey

/** The theme where [this] composes. */
fun NoriaContext.getTheme(): Theme = plainTheme

/** The density where the UI composes. */
@androidx.compose.runtime.Composable
fun getDensity(): androidx.compose.ui.unit.Density = androidx.compose.ui.platform.LocalDensity.current

/** The theme's neutral colour at half strength (separators). */
val Color.Companion.NeutralA50C: Color get() = Color(0x80A0A4AE)

/** The colour that texts take where they give none. */
val LocalContentColor: androidx.compose.runtime.ProvidableCompositionLocal<Color> = androidx.compose.runtime.staticCompositionLocalOf { Color.Black }
