/* Stand-in for the host's icon keys (fleet.frontend.icons): the shell draws a placeholder shape for each. */
package fleet.frontend.icons

data class IconKey(val name: String)

object IconKeys {
  val settings = IconKey("settings")
}
