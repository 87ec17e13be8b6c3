/* Stand-in for the host's theme keys (fleet.compose.theme.keys): plain colours and text styles. */
package fleet.compose.theme.keys

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
data class ThemeKey(val name: String, val color: Color)

class TextStyleKey(val name: String, val fontSize: TextUnit, val fontWeight: FontWeight = FontWeight.Normal) {
  val size: TextUnit get() = fontSize
  val style: TextStyle get() = TextStyle(fontSize = fontSize, fontWeight = fontWeight)
}

object ThemeKeys {
  val popupBorder = ThemeKey("popup.border", Color(0xFFC9CCD6))
  val textPrimary = ThemeKey("textPrimary", Color(0xFF1E1E1E))
  val textDisabled = ThemeKey("textDisabled", Color(0xFF9B9B9B))
  val textTertiary = ThemeKey("text.tertiary", Color.Gray)
  val tooltipTextPrimary = ThemeKey("tooltip.text.primary", Color.Black)
  val linkTextDefault = ThemeKey("link.text", Color(0xFF2F65CA))
  val popupEditorBackground = ThemeKey("popup.editor.background", Color(0xFFFFFFFF))
  val textSecondary = ThemeKey("textSecondary", Color(0xFF6C707E))
  val completionMatchText = ThemeKey("completionMatchText", Color(0xFFE08A00))
  val completionMatchBackground = ThemeKey("completionMatchBackground", Color.Transparent)
  val parameterInfoMatchText = ThemeKey("parameterInfoMatchText", Color(0xFF1558D6))
  val popupBackground = ThemeKey("popupBackground", Color(0xFFF8F8F8))
  val popupFooterBackground = ThemeKey("popupFooterBackground", Color(0xFFEAEAEA))
  val popupFooterText = ThemeKey("popupFooterText", Color(0xFF505050))
  val listItemBackgroundSelected = ThemeKey("listItemBackgroundSelected", Color(0xFFD4E2FA))
  val separatorDefault = ThemeKey("separatorDefault", Color(0xFFD8D8D8))
  val border = ThemeKey("border", Color(0xFFB0B3BA))
  val renamePostlineBackground = ThemeKey("rename.postline.background", Color(0xFFEFF5FF))
  val renamePostlineBorder = ThemeKey("rename.postline.border", Color(0xFF9DB4D8))
  val renamePostlineDescriptionText = ThemeKey("rename.postline.description", Color(0xFF303030))
  val renamePostlineUsagesText = ThemeKey("rename.postline.usages", Color(0xFF707070))
  @get:JvmName("textTertiaryAlias") val TextTertiary get() = textTertiary
  val interlineSeparator = ThemeKey("interline.separator", Color(0xFFB0B0B0))
  val interlineText = ThemeKey("interline.text", Color(0xFF808080))
  val interlineTextHovered = ThemeKey("interline.text.hovered", Color(0xFF3574F0))
  val islandBackground = ThemeKey("island.background", Color.White)
  // the problems view: its cards, tags and rows
  val problemsWidgetCardTextPrimary = ThemeKey("problemsWidget.card.text.primary", Color(0xFF1E1E1E))
  val problemsWidgetCardTextSecondary = ThemeKey("problemsWidget.card.text.secondary", Color(0xFF6C707E))
  val problemsWidgetCardExpandedErrorBackground = ThemeKey("problemsWidget.card.expanded.error.background", Color(0xFFFFF2F2))
  val problemsWidgetCardExpandedWarningBackground = ThemeKey("problemsWidget.card.expanded.warning.background", Color(0xFFFFF8E6))
  val problemsWidgetCardExpandedWeakWarningBackground = ThemeKey("problemsWidget.card.expanded.weakWarning.background", Color(0xFFF4F4F4))
  val problemsWidgetCardExpandedAiWarningBackground = ThemeKey("problemsWidget.card.expanded.aiWarning.background", Color(0xFFF3EFFF))
  val problemsWidgetCardExpandedErrorBorder = ThemeKey("problemsWidget.card.expanded.error.border", Color(0xFFE55765))
  val problemsWidgetCardExpandedWarningBorder = ThemeKey("problemsWidget.card.expanded.warning.border", Color(0xFFE0A030))
  val problemsWidgetCardExpandedWeakWarningBorder = ThemeKey("problemsWidget.card.expanded.weakWarning.border", Color(0xFFA0A0A0))
  val problemsWidgetCardExpandedAiWarningBorder = ThemeKey("problemsWidget.card.expanded.aiWarning.border", Color(0xFF8A6EE0))
  val problemsWidgetTagSuccessBackground = ThemeKey("problemsWidget.tag.success.background", Color(0xFFE6F5E9))
  val problemsWidgetTagSuccessForeground = ThemeKey("problemsWidget.tag.success.foreground", Color(0xFF208A3C))
  val problemsWidgetTagErrorBackgroundDefault = ThemeKey("problemsWidget.tag.error.background.default", Color(0xFFFADADD))
  val problemsWidgetTagErrorBackgroundHovered = ThemeKey("problemsWidget.tag.error.background.hovered", Color(0xFFFADADD))
  val problemsWidgetTagErrorBackgroundPressed = ThemeKey("problemsWidget.tag.error.background.pressed", Color(0xFFFADADD))
  val problemsWidgetTagErrorTextDefault = ThemeKey("problemsWidget.tag.error.text.default", Color(0xFFC4303F))
  val problemsWidgetTagErrorTextHovered = ThemeKey("problemsWidget.tag.error.text.hovered", Color(0xFFC4303F))
  val problemsWidgetTagErrorTextPressed = ThemeKey("problemsWidget.tag.error.text.pressed", Color(0xFFC4303F))
  val problemsWidgetTagWarningBackgroundDefault = ThemeKey("problemsWidget.tag.warning.background.default", Color(0xFFFCEBC4))
  val problemsWidgetTagWarningBackgroundHovered = ThemeKey("problemsWidget.tag.warning.background.hovered", Color(0xFFFCEBC4))
  val problemsWidgetTagWarningBackgroundPressed = ThemeKey("problemsWidget.tag.warning.background.pressed", Color(0xFFFCEBC4))
  val problemsWidgetTagWarningTextDefault = ThemeKey("problemsWidget.tag.warning.text.default", Color(0xFF8A5A00))
  val problemsWidgetTagWarningTextHovered = ThemeKey("problemsWidget.tag.warning.text.hovered", Color(0xFF8A5A00))
  val problemsWidgetTagWarningTextPressed = ThemeKey("problemsWidget.tag.warning.text.pressed", Color(0xFF8A5A00))
  val problemsWidgetTagWeakWarningBackgroundDefault = ThemeKey("problemsWidget.tag.weakWarning.background.default", Color(0xFFEBECF0))
  val problemsWidgetTagWeakWarningBackgroundHovered = ThemeKey("problemsWidget.tag.weakWarning.background.hovered", Color(0xFFEBECF0))
  val problemsWidgetTagWeakWarningBackgroundPressed = ThemeKey("problemsWidget.tag.weakWarning.background.pressed", Color(0xFFEBECF0))
  val problemsWidgetTagWeakWarningTextDefault = ThemeKey("problemsWidget.tag.weakWarning.text.default", Color(0xFF505050))
  val problemsWidgetTagWeakWarningTextHovered = ThemeKey("problemsWidget.tag.weakWarning.text.hovered", Color(0xFF505050))
  val problemsWidgetTagWeakWarningTextPressed = ThemeKey("problemsWidget.tag.weakWarning.text.pressed", Color(0xFF505050))
  val problemsWidgetTagAiWarningBackgroundDefault = ThemeKey("problemsWidget.tag.aiWarning.background.default", Color(0xFFE9E2FF))
  val problemsWidgetTagAiWarningBackgroundHovered = ThemeKey("problemsWidget.tag.aiWarning.background.hovered", Color(0xFFE9E2FF))
  val problemsWidgetTagAiWarningBackgroundPressed = ThemeKey("problemsWidget.tag.aiWarning.background.pressed", Color(0xFFE9E2FF))
  val problemsWidgetTagAiWarningTextDefault = ThemeKey("problemsWidget.tag.aiWarning.text.default", Color(0xFF5B3FC0))
  val problemsWidgetTagAiWarningTextHovered = ThemeKey("problemsWidget.tag.aiWarning.text.hovered", Color(0xFF5B3FC0))
  val problemsWidgetTagAiWarningTextPressed = ThemeKey("problemsWidget.tag.aiWarning.text.pressed", Color(0xFF5B3FC0))
  val listItemBackgroundHovered = ThemeKey("listItem.background.hovered", Color(0xFFEDEFF3))
  val iconBackgroundYellow = ThemeKey("icon.background.yellow", Color(0xFFE0A030))
  val backgroundSecondary = ThemeKey("background.secondary", Color(0xFFEBECF0))
  /** The name of a file that a change modifies. */
  val fileStatusModified = ThemeKey("fileStatus.modified", Color(0xFF3574F0))
  /** The icon of a close button. */
  val closeIcon = fleet.frontend.icons.IconKey("close", Color.DarkGray)
  /** Whether the theme is light or dark: the plain theme is light. */
  val themeKind = ThemeKindKey("themeKind", ThemeKind.Light)
}

object TextStyleKeys {
  val default = TextStyleKey("default", 13.sp, FontWeight.Normal)
  val medium = TextStyleKey("medium", 13.sp, FontWeight.Medium)
  val small = TextStyleKey("small", 11.sp)
  val defaultSemiBold = TextStyleKey("defaultSemiBold", 13.sp, FontWeight.SemiBold)
  val code = TextStyleKey("code", 13.sp, FontWeight.Normal)
  val codeItalic = TextStyleKey("codeItalic", 12.sp)
  val defaultMultiline = TextStyleKey("defaultMultiline", 13.sp)
}

/** How the theme draws text of [key]: deprecated text struck through, else in the scheme's colour of its name. */
fun fleet.compose.theme.Theme.textAttrs(key: noria.model.components.editor.TextAttributesKey): fleet.compose.theme.text.TextAttributes =
  if (key == noria.model.components.editor.editorScheme.deprecated)
    fleet.compose.theme.text.TextAttributes(decoration = fleet.compose.theme.text.TextAttributes.Decoration(strikethrough = true))
  else fleet.compose.theme.text.TextAttributes(schemeColors[key.name], fontModifier = schemeColors[key.name]?.let {
    fleet.compose.theme.text.FontModifier(bold = key.name == "keyword", italic = key.name == "comment")
  })

private val schemeColors = mapOf(
  "keyword" to Color(0xFF0033B3), "class" to Color(0xFF000000), "string" to Color(0xFF067D17), "metadata" to Color(0xFF9E880D),
  "field" to Color(0xFF871094), "typeParameter" to Color(0xFF20999D), "comment" to Color(0xFF8C8C8C), "error" to Color(0xFFF50000),
  "parameter" to Color(0xFF7A7A2B), "variable" to Color(0xFF000000), "staticMethod" to Color(0xFF00627A),
  "diff.inserted" to Color(0xFF208A3C), "diff.deleted" to Color(0xFFC4303F),
)

/** Light or dark. */
enum class ThemeKind { Light, Dark }

/** A theme key whose value is the theme's kind. */
class ThemeKindKey(val name: String, val kind: ThemeKind)
