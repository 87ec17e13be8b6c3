/* Stand-in for the host's themed text components (fleet.compose.theme.components), drawn with Compose's BasicText. */
package fleet.compose.theme.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import noria.ui.events.onClick
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.TextStyleKey
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.icons.IconKey
import noria.LocalShownTexts
import noria.NoriaContext
import noria.ui.components.withPopup
import noria.ui.core.contextActions
import androidx.compose.ui.composed
/** Where a text too long for its place is cut. */
enum class Trim { Start, Middle, End }

@Composable
fun UiText(
  text: String,
  color: Color? = null,
  style: TextStyleKey = TextStyleKeys.default,
  paragraphStyle: NoriaParagraphStyle? = null,
  trim: Trim = Trim.End,
  modifier: Modifier = Modifier,
  styleKey: TextStyleKey = style,
  textStyle: TextStyleKey = styleKey,
  textStyleKey: TextStyleKey = textStyle,
  font: fleet.compose.theme.text.TextSpec? = null,
  fg: Color? = color,
) = UiText(AnnotatedString(text), fg, font?.style ?: textStyleKey, paragraphStyle, trim, modifier)

/**
 * A text (its spans may carry their own colours): on one line, cut by [trim], unless a paragraph
 * style says how it wraps. What it shows is also written where the shell asks for the shown texts.
 */
@Composable
fun UiText(
  text: AnnotatedString,
  color: Color? = null,
  style: TextStyleKey = TextStyleKeys.default,
  paragraphStyle: NoriaParagraphStyle? = null,
  trim: Trim = Trim.End,
  modifier: Modifier = Modifier,
  textStyle: TextStyleKey = style,
) {
  noria.tellShown(text.text)
  val drawnStyle = textStyle.style.copy(color = color ?: getTheme()[ThemeKeys.textPrimary])
  if (paragraphStyle != null) BasicText(text, modifier.toldToSink(text.text), style = drawnStyle, softWrap = paragraphStyle.softWrap)
  else BasicText(text, modifier.toldToSink(text.text), style = drawnStyle, maxLines = 1,
                 overflow = if (trim == Trim.End) TextOverflow.Ellipsis else TextOverflow.Clip)
}

class ThemedAnnotatedStringBuilder {
  internal val builder = AnnotatedString.Builder()

  /** Appends [text] in the style and colour. */
  fun text(text: String, style: TextStyleKey, contentColor: Color = ThemeKeys.textPrimary.color) {
    builder.withStyle(SpanStyle(color = contentColor, fontSize = style.fontSize, fontWeight = style.fontWeight)) { append(text) }
  }

  /** The theme that the text's colours come from. */
  val theme: fleet.compose.theme.Theme get() = fleet.compose.theme.getTheme()

  /** Appends [value] in [color], in the default style. */
  fun text(value: String, color: Color) = text(value, TextStyleKeys.default, color)

  /** Lays the style and colour over the chars [startIndex, endIndex). */
  fun style(startIndex: Int, endIndex: Int, style: TextStyleKey, contentColor: Color) {
    builder.addStyle(SpanStyle(color = contentColor, fontSize = style.fontSize, fontWeight = style.fontWeight), startIndex, endIndex)
  }
}

fun buildThemedAnnotatedString(body: ThemedAnnotatedStringBuilder.() -> Unit): AnnotatedString =
  ThemedAnnotatedStringBuilder().apply(body).builder.toAnnotatedString()

/** The width of a border. */
class Thickness(val width: androidx.compose.ui.unit.Dp) {
  companion object {
    val regular: Thickness = Thickness(1.dp)
    val thin: Thickness = Thickness(0.5.dp)
    /** The regular width, as a size. */
    @get:JvmName("regularWidth") val Regular: androidx.compose.ui.unit.Dp get() = regular.width
  }
}


/** A placeholder shape in the icon's colour, or the one that [preferences] give for "icon". */
@Composable
fun Icon(key: IconKey, size: DpSize = DpSize(12.dp, 12.dp), modifier: Modifier = Modifier, preferences: Map<String, Color>? = null, colors: Map<String, Color>? = preferences, colorMapping: Map<String, Color>? = colors, tint: Map<String, Color>? = colorMapping) {
  noria.showMark(key.id)
  Box(modifier.size(size).background(tint?.get("icon") ?: key.color, CircleShape))
}

/** The texts drawn in a part of the UI, in drawing order, with where each was laid out. */
class TextSink {
  class Piece(val text: String) {
    var left: Float = Float.NaN
    var right: Float = Float.NaN
    var top: Float = Float.NaN
  }

  val pieces: MutableList<Piece> = mutableListOf()

  fun add(text: String): Piece = Piece(text).also { pieces.add(it) }

  /** The texts line by line: texts that touch are joined, texts apart get a space between them. */
  fun lines(): List<String> {
    val lines = mutableListOf<StringBuilder>()
    var previous: Piece? = null
    for (piece in pieces) {
      val last = previous
      when {
        last == null || piece.top != last.top -> lines.add(StringBuilder(piece.text))
        piece.left - last.right >= 1f -> lines.last().append(' ').append(piece.text)
        else -> lines.last().append(piece.text)
      }
      previous = piece
    }
    return lines.map { it.toString().replace(Regex(" +"), " ").trim() }
  }
}

val LocalTextSink = compositionLocalOf<TextSink?> { null }

/** Tells [text] to the sink around, with where it is laid out. */
@Composable
fun Modifier.toldToSink(text: String): Modifier {
  val piece = LocalTextSink.current?.add(text) ?: return this
  return onGloballyPositioned { layout ->
    val at = layout.positionInRoot()
    piece.left = at.x
    piece.right = at.x + layout.size.width
    piece.top = at.y
  }
}


/** Finds the parts of a name that a query matched. */
fun interface Matcher {
  fun matchingFragments(name: String): List<IntRange>
}

/** [text] with the parts that [matcher] matched in bold and [highlightColor]. */
/**
 * [value] in [textColor], the parts that [matcher] matched in [matchColor] on [matchBackgroundColor];
 * a [decoration] strikes it through.
 */
fun buildStringWithMatcher(
  value: String,
  matcher: fleet.compose.theme.text.TextMatching.Matcher,
  textStyle: TextStyleKey,
  textColor: Color,
  matchColor: Color,
  matchBackgroundColor: Color,
  decoration: fleet.compose.theme.text.TextAttributes.Decoration?,
): AnnotatedString = buildAnnotatedString {
  withStyle(SpanStyle(color = decoration?.textColor ?: textColor, fontSize = textStyle.fontSize,
                      textDecoration = if (decoration?.strikethrough == true) androidx.compose.ui.text.style.TextDecoration.LineThrough else null)) {
    append(value)
  }
  for (range in matcher.matchingFragments(value)) {
    addStyle(SpanStyle(color = matchColor, background = matchBackgroundColor, fontWeight = FontWeight.Bold), range.first, range.last + 1)
  }
}

fun buildStringWithMatcher(text: String, matcher: Matcher, highlightColor: Color): AnnotatedString = buildAnnotatedString {
  append(text)
  for (range in matcher.matchingFragments(text)) {
    addStyle(SpanStyle(color = highlightColor, fontWeight = FontWeight.Bold), range.first, range.last + 1)
  }
}

@Composable
fun NoriaContext.UiText(text: String, color: Color = Color.Black, style: NoriaParagraphStyle? = null, modifier: Modifier = Modifier, themeKey: TextStyleKey? = null) {
  noria.tellShown(text)
  val textStyle = themeKey?.style?.copy(color = color) ?: TextStyle(color = color, fontSize = 13.sp)
  if (style != null) BasicText(text, modifier.toldToSink(text).fillMaxWidth(), textStyle.copy(textAlign = style.textAlign))
  else BasicText(text, modifier.toldToSink(text), textStyle)
}

/** How an item of a list or menu is drawn: whether it is the selected one, under the cursor. */
interface ItemOpts {
  val isSelected: Boolean
  fun isCursor(): Boolean = isSelected
}

/** The colours of a list row: its background, its text, its emphasized text and its secondary text. */
class ItemCellColors(val background: Color, val text: Color, val highlightedText: Color, val secondaryText: Color = highlightedText) {
  val fill: Color get() = background
}

fun NoriaContext.itemCellColors(opts: ItemOpts): ItemCellColors =
  if (opts.isCursor()) ItemCellColors(Color(0xFF2F65CA), Color.White, Color(0xFFFFE08A), Color(0xFFDDE6F7))
  else ItemCellColors(Color.Transparent, Color.Black, Color(0xFF2F65CA), getTheme()[ThemeKeys.textDisabled])

/** The text of a cell with the chars [from, to) emphasized. */
@Composable
fun NoriaContext.cellTextWithHighlighter(text: String, from: Int, to: Int, colors: ItemCellColors) {
  val start = from.coerceIn(0, text.length)
  val end = to.coerceIn(start, text.length)
  BasicText(buildAnnotatedString {
    append(text.substring(0, start))
    withStyle(SpanStyle(color = colors.highlightedText, fontWeight = FontWeight.Bold)) { append(text.substring(start, end)) }
    append(text.substring(end))
  }, style = TextStyle(color = colors.text, fontSize = 13.sp))
}



/** A small borderless button showing [icon]; a click runs [onClick]. */
@Composable
fun SmallGhostButton(icon: IconKey, modifier: Modifier = Modifier, onClick: () -> Unit) {
  Box(modifier.clickable { onClick() }.padding(2.dp)) { Icon(icon) }
}

/** [content], with [text] (and the shortcut of [trigger]) as the tooltip that the pointer resting on it shows. */
@Composable
fun withTooltip(text: String, trigger: noria.model.CommonTrigger? = null, content: @Composable () -> Unit) {
  content()
}

/** A thin horizontal line. */
@Composable
fun HorizontalSeparator(modifier: Modifier = Modifier) {
  Box(modifier.height(Thickness.Regular).background(getTheme()[ThemeKeys.separatorDefault]))
}

/** Draws [html], with [styles] as its style sheet; a click on a link runs [onHyperlinkClick]. */
@Composable
fun UiHtmlView(html: String, styles: String?, onHyperlinkClick: noria.ui.events.HandlerScope.(noria.ui.components.awt.Hyperlink) -> Unit, modifier: Modifier = Modifier) =
  noria.ui.components.awt.html(html, modifier, styles, onHyperlinkClick)
/** A text in the style of [textSpec]. */
@Composable
fun UiText(text: String, color: Color, textSpec: fleet.compose.theme.text.TextSpec) = UiText(text, color, style = textSpec.style)

/** A text in the style of [spec], with the [decoration] drawn under it. */
@Composable
fun NoriaContext.UiText(text: String, color: Color, spec: fleet.compose.theme.text.TextSpec, decoration: fleet.compose.foundation.text.NoriaTextDecoration?, modifier: Modifier) {
  noria.tellShown(text)
  BasicText(text, modifier.toldToSink(text), style = spec.style.style.copy(
    color = color,
    textDecoration = if (decoration != null) androidx.compose.ui.text.style.TextDecoration.Underline else null,
  ))
}

/** An item of a menu. */
sealed class MenuItem {
  /** Runs [callback] with the context where the menu was opened. */
  class Action(val title: String, val callback: (noria.model.ActionContext) -> Unit) : MenuItem() {
    constructor(title: String, action: (noria.model.ActionContext) -> Unit, unused: Unit = Unit) : this(title, action)
    /** With an [icon] before the title (a check mark); [enabled] and [closeOnAction] as the host's menus take them. */
    constructor(title: String, icon: IconKey?, enabled: Boolean, closeOnAction: Boolean, action: (noria.model.ActionContext) -> Unit) : this(title, action)
    constructor(label: String, action: (noria.model.ActionContext) -> Unit, unused: Int = 0) : this(label, action)
  }

  /** A header over the items that follow. */
  class Header(val text: String) : MenuItem()
}

/** The menu items offered as actions while they are drawn, by the id `menu/<title>`. */
internal fun menuActions(items: List<MenuItem>, context: noria.model.ActionContext): List<noria.model.Action> =
  items.filterIsInstance<MenuItem.Action>().map { item ->
    noria.model.Action(noria.model.ActionId("menu/${item.title}"), item.title) { callback { item.callback(context) } }
  }

/** A menu: its items in a column, each run by a click (and offered as an action while drawn). */
@Composable
fun NoriaContext.Menu(items: List<MenuItem>) {
  val context = actionContext
  androidx.compose.foundation.layout.Column(Modifier.background(getTheme()[ThemeKeys.popupBackground]).contextActions(*menuActions(items, context).toTypedArray())) {
    for (item in items.filterIsInstance<MenuItem.Action>()) {
      UiText(item.title, modifier = Modifier.clickable { item.callback(context) }.padding(horizontal = 6.dp, vertical = 2.dp))
    }
  }
}

/** Runs [onContextMenu] on a right click (the shell also offers it as the action `context-menu` while drawn). */
fun Modifier.contextMenuClickableModifier(onContextMenu: () -> Unit): Modifier = composed {
  contextActions(noria.model.Action(noria.model.ActionId("context-menu"), "Context Menu") { callback { onContextMenu() } }).onSecondaryPress(onContextMenu)
}

/** How a button is drawn: its height and the padding around its content; its [shape], [minWidth], [textStyle], and whether it takes the focus. */
data class ButtonDecorations(
  val height: androidx.compose.ui.unit.Dp, val contentPadding: androidx.compose.foundation.layout.PaddingValues,
  val shape: androidx.compose.ui.graphics.Shape = androidx.compose.ui.graphics.RectangleShape, val minWidth: androidx.compose.ui.unit.Dp = 0.dp,
  val textStyle: TextStyleKey = TextStyleKeys.default, val focusable: Boolean = true,
  /** The room on each side of the content within its padding: [phaseHorizontalPadding] in place of [horizontalMargin] where it is given (a split button's trailing part). */
  val horizontalMargin: androidx.compose.ui.unit.Dp = 0.dp, val phaseHorizontalPadding: androidx.compose.ui.unit.Dp = 0.dp,
)

data class ButtonStyle(val decorations: ButtonDecorations, val background: Color = Color.Transparent)

/** A borderless button. */
fun ghostButtonStyle(): ButtonStyle = ButtonStyle(ButtonDecorations(24.dp, androidx.compose.foundation.layout.PaddingValues(horizontal = 4.dp, vertical = 2.dp)))

/** A button of [style] showing [content]; a click runs [onClick]. */
@Composable
fun Button(onClick: () -> Unit, style: ButtonStyle, content: @Composable () -> Unit) {
  Box(Modifier.height(style.decorations.height).background(style.background).clickable { onClick() }.padding(style.decorations.contentPadding)) { content() }
}

/** Where a split button's popup or a menu opens: below what opens it. */
private val below = noria.ui.components.PopupPosition(noria.model.PopupPlace.Bottom, noria.model.PopupDirection.TopToBottom)

/** A button of [style] showing [text]; a click runs [onClick]. */
@Composable
fun NoriaContext.Button(modifier: Modifier, text: String, style: ButtonStyle, onClick: (noria.ui.events.HandlerScope) -> Unit) {
  val room = style.decorations.phaseHorizontalPadding.takeIf { it > 0.dp } ?: style.decorations.horizontalMargin
  Box(modifier.height(style.decorations.height).background(style.background).onClick { onClick(this) }.padding(style.decorations.contentPadding).padding(horizontal = room)) {
    UiText(text, getTheme()[ThemeKeys.textPrimary])
  }
}

/**
 * A button in two parts: the main one shows [title] and runs [onMainClick]; the trailing one (the
 * word "More", with [popupTooltip]) opens and closes, through [isPopupOpen], the popup that
 * [popupContent] draws below. The shell dismisses no popup, so [onPopupDismiss] is not run, and one
 * popup of [popupExclusivityGroupId] is drawn at a time anyway.
 */
@Composable
fun NoriaContext.SplitButton(
  title: String, style: ButtonStyle, modifier: Modifier, trailingClickStyle: ButtonStyle,
  onPopupDismiss: (noria.ui.events.HandlerScope) -> Unit, isPopupOpen: noria.StateCell<Boolean>,
  popupExclusivityGroupId: noria.ui.components.PopupExclusivityGroupId, popupTooltip: Modifier,
  onMainClick: (noria.ui.events.HandlerScope) -> Unit, popupContent: @Composable NoriaContext.() -> Unit,
) {
  withPopup(popupContent, isPopupOpen.read(), below, true, noria.model.PopupFocusPolicy.CloseOnUnfocus) {
    androidx.compose.foundation.layout.Row(modifier) {
      Button(Modifier, title, style, onMainClick)
      Button(popupTooltip, "More", trailingClickStyle) { isPopupOpen.update { !it } }
    }
  }
}

/** The split button of a problem's fixes by its severity: red for an error, amber for a warning, grey for a weak one. */
fun NoriaContext.DangerousSplitButtonStyle(): ButtonStyle = splitButtonStyle(Color(0xFFFADADD))

fun NoriaContext.WarningSplitButtonStyle(): ButtonStyle = splitButtonStyle(Color(0xFFFFE9B8))

fun NoriaContext.SecondarySplitButtonStyle(): ButtonStyle = splitButtonStyle(Color(0xFFE8E8E8))

/** The trailing part of a split button of [mainStyle]: a shade darker, so the two parts stand apart. */
fun NoriaContext.SplitButtonPopupButtonStyle(mainStyle: ButtonStyle): ButtonStyle =
  mainStyle.copy(background = androidx.compose.ui.graphics.lerp(mainStyle.background, Color.Black, 0.08f))

fun splitButtonStyle(background: Color): ButtonStyle =
  ButtonStyle(ButtonDecorations(20.dp, androidx.compose.foundation.layout.PaddingValues(horizontal = 6.dp, vertical = 2.dp)), background)

/** A text in the theme's plain style. */
@Composable
fun Text(text: String) = UiText(text)

/** The size of an icon where it gives none. */
val defaultIconSize: DpSize = DpSize(16.dp, 16.dp)

/** [content], with [tooltip] (no wider than [maxWidth]) shown while the pointer rests on it (the shell shows no tooltips). */
@Composable
fun NoriaContext.maybeWithTooltip(tooltip: String? = null, maxWidth: androidx.compose.ui.unit.Dp, tooltipText: String? = tooltip, content: @Composable NoriaContext.() -> Unit) {
  content()
}

/** A text in a box. */
@Composable
fun androidx.compose.foundation.layout.BoxScope.Text(text: String) = UiText(text)

/** A text laid out as [paragraphStyle] says. */
@Composable
@JvmName("uiTextWithParagraph")
fun NoriaContext.UiText(text: String, paragraphStyle: NoriaParagraphStyle) = paragraphText(text, paragraphStyle)

@Composable
private fun paragraphText(text: String, paragraphStyle: NoriaParagraphStyle) = UiText(text, paragraphStyle = paragraphStyle)

/**
 * [content] with a menu of the items that [items] gives, opened below it by a right click (an item's
 * click runs it and closes the menu); the shell also offers the items as actions `menu/<title>` while drawn.
 */
@Composable
fun NoriaContext.withMenu(items: (NoriaContext, noria.model.ActionContext) -> List<MenuItem>, content: @Composable (NoriaContext) -> Unit) {
  val context = this
  var open by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
  val menu: @Composable NoriaContext.() -> Unit = {
    Menu(items(context, context.actionContext).map { item ->
      if (item is MenuItem.Action) MenuItem.Action(item.title) { actionContext: noria.model.ActionContext -> open = false; item.callback(actionContext) } else item
    })
  }
  withPopup(menu, open, below, true, noria.model.PopupFocusPolicy.CloseOnUnfocus) {
    androidx.compose.foundation.layout.Box(Modifier.contextActions(*menuActions(items(context, context.actionContext), context.actionContext).toTypedArray())
                                             .onSecondaryPress { open = !open }) {
      content(context)
    }
  }
}

/** Runs [onPress] when the mouse's secondary button is pressed here, unless a part inside took the press (its own menu). */
private fun Modifier.onSecondaryPress(onPress: () -> Unit): Modifier = pointerInput(Unit) {
  awaitPointerEventScope {
    while (true) {
      val event = awaitPointerEvent()
      if (event.type == androidx.compose.ui.input.pointer.PointerEventType.Press && event.buttons.isSecondaryPressed && event.changes.none { it.isConsumed }) {
        onPress()
        event.changes.forEach { it.consume() }
      }
    }
  }
}

@Composable
fun NoriaContext.withMenu(items: () -> List<MenuItem>, content: @Composable NoriaContext.() -> Unit) =
  withMenu({ _, _ -> items() }) { it.content() }

/** A ghost button drawn dimmed (the plain stand-in draws it as a ghost button). */
fun dimmedGhostButtonStyle(): ButtonStyle = ghostButtonStyle()

/** A button drawn as its icon alone; a click runs [onClick]. */
@Composable
fun NoriaContext.GhostButton(icon: IconKey, style: ButtonStyle = ghostButtonStyle(), modifier: Modifier = Modifier, onClick: noria.ui.events.HandlerScope.() -> Unit) {
  Box(modifier.onClick { onClick() }.height(style.decorations.height).padding(style.decorations.contentPadding)) { Icon(icon) }
}

/** The colours of a button in its states. */
data class ButtonColors(
  val background: Color, val backgroundHovered: Color, val backgroundPressed: Color,
  val text: Color, val textHovered: Color, val textPressed: Color,
  val border: Color, val borderHovered: Color, val borderPressed: Color,
)

data class ToggleButtonStyle(val colors: ButtonColors, val selectedColors: ButtonColors, val decorations: ButtonDecorations)

fun toggleButtonStyle(): ToggleButtonStyle {
  val colors = ButtonColors(Color(0xFFEBECF0), Color(0xFFDFE1E5), Color(0xFFD3D5DB), Color.Black, Color.Black, Color.Black, Color.Gray, Color.Gray, Color.Gray)
  return ToggleButtonStyle(colors, colors, ButtonDecorations(24.dp, androidx.compose.foundation.layout.PaddingValues(4.dp),
                                                             androidx.compose.foundation.shape.RoundedCornerShape(4.dp), 24.dp, TextStyleKeys.default, true))
}

/** A button that stays pressed while [selected]; a click runs [onClick]. */
@Composable
fun ToggleButton(text: String, modifier: Modifier = Modifier, style: ToggleButtonStyle = toggleButtonStyle(), selected: Boolean, onClick: noria.ui.events.HandlerScope.() -> Unit) {
  val colors = if (selected) style.selectedColors else style.colors
  Box(modifier.onClick { onClick() }.height(style.decorations.height).widthIn(min = style.decorations.minWidth)
        .background(colors.background, style.decorations.shape).padding(style.decorations.contentPadding),
      contentAlignment = androidx.compose.ui.Alignment.Center) {
    UiText(text, colors.text, style.decorations.textStyle)
  }
}

/** Shows [placeholder] first, then [content] after a short while. */
@Composable
fun NoriaContext.Delayed(placeholder: @Composable (NoriaContext) -> Unit, content: @Composable (NoriaContext) -> Unit, delayMillis: Long = 300) {
  var shown by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
  androidx.compose.runtime.LaunchedEffect(Unit) {
    kotlinx.coroutines.delay(delayMillis)
    shown = true
  }
  if (shown) content(this) else placeholder(this)
}

/** A separator line between parts of a popup. */
@Composable
fun NoriaContext.HorizontalPopupSeparator(modifier: Modifier = Modifier) = HorizontalSeparator(modifier)

/** The Compose text style of [font] in [theme]. */
fun composeStyle(font: fleet.compose.theme.text.TextSpec, theme: fleet.compose.theme.Theme, fontResources: Any?, fontRasterizationSettings: Any?): androidx.compose.ui.text.TextStyle =
  font.style.style
