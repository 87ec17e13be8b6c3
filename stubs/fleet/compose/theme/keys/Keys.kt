/* Stand-in for the host's theme keys (fleet.compose.theme.keys): the names of the theme's colours. */
package fleet.compose.theme.keys

data class ThemeKey(val name: String)

object ThemeKeys {
  val popupBackground = ThemeKey("popupBackground")
  val border = ThemeKey("border")
}
