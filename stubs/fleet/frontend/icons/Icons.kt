/* Stand-in for the host's icon keys (fleet.frontend.icons): the shell draws a placeholder shape for each, in its colour. */
package fleet.frontend.icons

import androidx.compose.ui.graphics.Color

data class IconKey(val id: String, val color: Color = Color.Gray) {
  val name: String get() = id
}

object IconKeys {
  val settings = IconKey("settings", Color.DarkGray)
  @get:JvmName("getSettingsAlias") val Settings get() = settings
  val arrowLeft = IconKey("arrowLeft", Color.DarkGray)
  val arrowUp = IconKey("arrowUp", Color.DarkGray)
  val arrowDown = IconKey("arrowDown", Color.DarkGray)
  val close = IconKey("close", Color.DarkGray)
  val Error = IconKey("error", Color(0xFFE55765))
  val ErrorOutline = IconKey("errorOutline", Color(0xFFE55765))
  val Warning = IconKey("warning", Color(0xFFE0A030))
  val WarningOutline = IconKey("warningOutline", Color(0xFFE0A030))
  @get:JvmName("warningOutlineAlias") val warningOutline get() = WarningOutline
  val noProblemsFound = IconKey("noProblemsFound", Color(0xFF208A3C))
  val locked = IconKey("locked", Color.DarkGray)
  val checkmark = IconKey("checkmark", Color.DarkGray)
  val configure = IconKey("configure", Color.DarkGray)
  val moreVertical = IconKey("moreVertical", Color.DarkGray)

  object Ai {
    val assistant = IconKey("ai/assistant", Color(0xFF8C5CD6))
    @get:JvmName("assistantAlias") val Assistant get() = assistant
  }

  object Editor {
    val suspend = IconKey("editor/suspend", Color(0xFF3D7DD6))
  }

  val SmartMode = IconKey("smartMode", Color(0xFF7B5CC8))

  object FileTypes {
    val text = IconKey("fileTypes/text", Color.LightGray)
  }
}

private val symbolIcons = mapOf(
  "class" to Color(0xFF3D7DD6), "interface" to Color(0xFF3DA86B), "object" to Color(0xFFD69A3D),
  "fun" to Color(0xFFB05CC8), "val" to Color(0xFF8A8A8A), "var" to Color(0xFF8A8A8A),
)

/** The icon that an icon id names, null for an unknown one. */
fun icon(id: String?): IconKey? = id?.let { symbolIcons[it] }?.let { IconKey(id, it) }

/** The icon that a protocol icon names, null for a colour swatch or an unknown one. */
@JvmName("iconOfProtocol")
fun icon(icon: fleet.api.codeinsight.ProtocolIcon?): IconKey? = icon((icon as? fleet.api.codeinsight.ProtocolIcon.Named)?.id)

/** The icon keys of the icons that the protocol names. */
val iconMap: Map<fleet.api.codeinsight.ProtocolIcon, IconKey> = emptyMap<fleet.api.codeinsight.ProtocolIcon, IconKey>().withDefault { icon ->
  IconKey((icon as? fleet.api.codeinsight.ProtocolIcon.Named)?.id ?: "icon")
}

/** The icon key of the icon that the protocol names, if any. */
fun fleet.api.codeinsight.ProtocolIcon?.icon(): IconKey? = this?.let { iconMap.getValue(it) }
