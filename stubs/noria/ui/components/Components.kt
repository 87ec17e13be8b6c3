/* Stand-in for the host UI framework's components (noria.ui.components), on Compose: scrolling, links, shortcut labels, text fields that take the typing once clicked. */
package noria.ui.components

import andel.text.TextRange
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.toldToSink
import fleet.compose.theme.keys.TextStyleKey
import fleet.compose.theme.keys.TextStyleKeys
import noria.LocalShownTexts
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.CommonTrigger
import noria.ui.core.ScrollDirection
import noria.ui.core.ScrollState
import noria.ui.events.Chord
import noria.ui.events.onClick
import fleet.compose.theme.components.GhostButton
import noria.ui.events.HandlerScope
import noria.ui.events.Input
/** [body] in a view that scrolls in [direction], starting from and recording [scrollState]. */
@Composable
fun NoriaContext.scroll(direction: ScrollDirection, scrollState: MutableState<ScrollState>, body: @Composable NoriaContext.() -> Unit) {
  val state = rememberScrollState(scrollState.value.offset)
  LaunchedEffect(state) { snapshotFlow { state.value }.collect { scrollState.value = ScrollState(it) } }
  Box(Modifier.verticalScroll(state)) { body() }
}

/** An underlined text (where no style or colour is given, the default text style in blue); a click runs [onClick] in this context. */
@Composable
fun NoriaContext.Link(text: String, style: TextStyleKey = TextStyleKeys.default, color: Color = Color.Blue, onClick: HandlerScope.() -> Unit) {
  noria.tellShown(text)
  BasicText(text, Modifier.toldToSink(text).clickable { HandlerScope(actionContext).onClick() },
            style = TextStyle(color = color, fontSize = style.fontSize, fontWeight = style.fontWeight, textDecoration = TextDecoration.Underline))
}

/** The shortcut text of [trigger]; the shell has no keyboard map, so there is none to show. */
fun triggerToShortcut(trigger: CommonTrigger): String? = null

/** The shortcut text of the action [actionId]: the triggers bound to it, null when it has none. */
fun triggerToShortcut(actionId: noria.model.ActionId): String? =
  fleet.frontend.actions.getActionShortcuts(actionId).takeIf { it.isNotEmpty() }?.joinToString(" ") { it.name }

data class TextInputEditorState(val writable: Boolean = true)

/** The input's text and its selection; the caret is at the selection's end. */
data class TextInputData(val content: String, val selection: TextRange, val editor: TextInputEditorState = TextInputEditorState()) {
  val caretOffset: Long get() = selection.end

  /** The text typed over the selection, where the input is writable. */
  fun type(text: String): TextInputData {
    if (!editor.writable) return this
    val from = minOf(selection.start, selection.end).toInt()
    val to = maxOf(selection.start, selection.end).toInt()
    val caret = (from + text.length).toLong()
    return copy(content = content.substring(0, from) + text + content.substring(to), selection = TextRange(caret, caret))
  }

  /** The text with `|` at the caret, or the selection in brackets. */
  override fun toString(): String {
    val from = minOf(selection.start, selection.end).toInt()
    val to = maxOf(selection.start, selection.end).toInt()
    return if (from == to) content.substring(0, from) + "|" + content.substring(from)
    else content.substring(0, from) + "[" + content.substring(from, to) + "]" + content.substring(to)
  }
}

fun createTextInputData(content: String = "", selection: TextRange = TextRange(content.length, content.length)): TextInputData =
  TextInputData(content, selection)

/** What the input does: its state, and what Enter and Escape do. */
class TextInputModel(val state: MutableState<TextInputData>, val onEnter: () -> Unit, val onEscape: () -> Unit) {
  fun type(text: String) {
    state.value = state.value.type(text)
  }

  /** Confirm runs onEnter and Cancel onEscape; false for the other triggers. */
  fun press(trigger: CommonTrigger): Boolean = when (trigger) {
    CommonTrigger.Confirm -> { onEnter(); true }
    CommonTrigger.Cancel -> { onEscape(); true }
    else -> false
  }
}

fun textInputModel(state: MutableState<TextInputData>, onEnter: () -> Unit, onEscape: () -> Unit): TextInputModel =
  TextInputModel(state, onEnter, onEscape)

/** The inputs that composed last, the keyboard's among them; the shell clears it before it composes. */
object TextInputs {
  val composed: MutableList<TextInputModel> = java.util.Collections.synchronizedList(mutableListOf())
}

data class TextInputStateColors(val border: Color)

data class TextInputColors(val focused: TextInputStateColors, val focusRing: Color)

fun defaultTextInputColors(): TextInputColors = TextInputColors(TextInputStateColors(Color(0xFF3574F0)), Color(0xFF3574F0))

enum class TextInputTextStyle { Default, Code }

data class TextInputStyle(
  val colors: TextInputColors,
  val textStyle: TextInputTextStyle,
  val textPadding: PaddingValues,
  val cornerRadius: Dp,
)

fun defaultTextInputStyle(): TextInputStyle =
  TextInputStyle(defaultTextInputColors(), TextInputTextStyle.Default, PaddingValues(horizontal = 4.dp, vertical = 2.dp), 4.dp)

@Composable
fun TextInput(model: TextInputModel, modifier: Modifier = Modifier, style: TextInputStyle = defaultTextInputStyle()) {
  TextInputs.composed.add(model)
  val data = model.state.value
  noria.tellShown(data.toString())
  val from = minOf(data.selection.start, data.selection.end).toInt()
  val to = maxOf(data.selection.start, data.selection.end).toInt()
  val text = buildAnnotatedString {
    append(data.content)
    if (from < to) addStyle(SpanStyle(background = style.colors.focusRing.copy(alpha = 0.3f)), from, to)
  }
  BasicText(
    text,
    modifier.border(1.dp, style.colors.focused.border, RoundedCornerShape(style.cornerRadius)).padding(style.textPadding),
    style = TextStyle(fontFamily = if (style.textStyle == TextInputTextStyle.Code) FontFamily.Monospace else FontFamily.Default),
  )
}

/** A component that can hold the keyboard focus; what it composes sees the action context. */
class FocusTargetScope(actionContext: ActionContext) : NoriaContext(actionContext)

/** A text that runs [onTrigger] when clicked. */
@Composable
fun Link(label: String, onTrigger: () -> Unit) {
  BasicText(label, Modifier.toldToSink(label).clickable { onTrigger() }, style = TextStyle(color = Color.Blue, textDecoration = TextDecoration.Underline))
}

@Composable
fun NoriaContext.shortcutLabel(chord: Chord) {
  UiText(chord.inputs.joinToString(" ") { (it as Input.Keystroke).key.presentation }, Color.Gray)
}

/** Whether a dialog takes the keyboard focus. */
enum class DialogFocusPolicy { FOCUSABLE, NON_FOCUSABLE }

/**
 * [body] in a view of [modifier] that scrolls in [direction]: the shell draws a still picture, so
 * the view shows the start of what fits in its bounds (its content is measured within them).
 */
@Composable
fun NoriaContext.scroll(
  direction: ScrollDirection,
  scrollBarVisibility: ScrollBarVisibility = ScrollBarVisibility(vertical = true, horizontal = false),
  modifier: Modifier = Modifier,
  body: @Composable NoriaContext.() -> Unit,
) {
  Box(modifier.clipToBounds()) { body() }
}

/** An underlined text in [foreground] and the [style] of a [StyleScope]; a click runs [onClick]. */
@Composable
fun NoriaContext.Link(text: String, textStyle: TextStyleKey, foreground: Color, style: StyleScope, onClick: HandlerScope.() -> Unit = {}) {
  BasicText(text, Modifier.clickable { HandlerScope(actionContext).onClick() },
            style = TextStyle(color = style.foregroundColor ?: foreground, fontSize = style.fontSize ?: textStyle.fontSize,
                              fontWeight = textStyle.fontWeight, textDecoration = style.textDecoration ?: TextDecoration.Underline))
}

/** A text style built by its settings: where one is null, the component's own applies. */
class StyleScope(body: StyleScope.() -> Unit) {
  var foregroundColor: Color? = null
  var fontSize: androidx.compose.ui.unit.TextUnit? = null
  var textDecoration: TextDecoration? = null

  init {
    body()
  }
}

/** A size in scalable pixels. */
fun domSp(value: Float): androidx.compose.ui.unit.TextUnit = value.sp

/** A label: a line of plain text. */
@Composable
fun Label(text: String) = UiText(text)

/** A horizontal line across the width. */
@Composable
fun Divider() = fleet.compose.theme.components.HorizontalSeparator(Modifier.fillMaxWidth())

/** A text with its spans' styles. */
@Composable
fun Text(text: AnnotatedString) {
  noria.tellShown(text.text)
  BasicText(text, Modifier.toldToSink(text.text), style = TextStyle(fontSize = 13.sp))
}

/** Appends what [body] appends in the editor's code font. */
fun AnnotatedString.Builder.withCodeStyle(body: AnnotatedString.Builder.() -> Unit) {
  withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { body() }
}

/** What a closeable popup composes in: its context, and the cell whose value shows it. */
class CloseablePopupScope(actionContext: ActionContext, val showState: noria.StateCell<Boolean>) : NoriaContext(actionContext)

/** While [showState] holds, a popup with [content]; [onClose] runs when it is dismissed. */
@Composable
fun NoriaContext.withCloseablePopup(showState: noria.StateCell<Boolean>, onClose: () -> Unit, content: @Composable CloseablePopupScope.() -> Unit) {
  if (showState.value) {
    Box(Modifier.border(1.dp, Color.Gray)) { CloseablePopupScope(actionContext, showState).content() }
  }
}

/** Which scroll bars a scrolled view shows; the shell's drawing scrolls nothing, so it shows none. */
data class ScrollBarVisibility(val vertical: Boolean, val horizontal: Boolean) {
  companion object {
    val SHOW_ON_HOVER: ScrollBarVisibility = ScrollBarVisibility(vertical = true, horizontal = false)
  }
}

/** Where a popup stands beside what it is attached to: the side, the way it grows, and a shift. */
data class PopupPosition(
  val place: noria.model.PopupPlace,
  val direction: noria.model.PopupDirection,
  val offset: androidx.compose.ui.unit.DpOffset = androidx.compose.ui.unit.DpOffset(0.dp, 0.dp),
) {
  constructor(placement: noria.model.PopupPlace, offset: androidx.compose.ui.unit.DpOffset, direction: noria.model.PopupDirection) : this(placement, direction, offset)
}

/**
 * [content] with, where [visible], [popup] drawn at its side that [position] names (on the right
 * or below; the left and the top go the other way), on the popups' background in a border; the popup is part of the drawing, so
 * [closeOnOutsideClick] does not matter here; one that takes the focus ([popupFocusPolicy]) is counted in [FocusablePopups].
 */
@Composable
fun NoriaContext.withPopup(
  popup: @Composable NoriaContext.() -> Unit,
  visible: Boolean,
  position: PopupPosition,
  closeOnOutsideClick: Boolean,
  popupFocusPolicy: noria.model.PopupFocusPolicy,
  content: @Composable NoriaContext.() -> Unit,
) {
  Box {
    content()
    if (visible) {
      val context = this@withPopup
      if (popupFocusPolicy != noria.model.PopupFocusPolicy.NonFocusable) androidx.compose.runtime.DisposableEffect(Unit) {
        FocusablePopups.open.incrementAndGet()
        onDispose { FocusablePopups.open.decrementAndGet() }
      }
      androidx.compose.ui.window.Popup(popupPositionProvider = PopupBeside(position, androidx.compose.ui.platform.LocalDensity.current)) {
        val theme = fleet.compose.theme.getTheme()
        Box(Modifier.background(theme[fleet.compose.theme.keys.ThemeKeys.popupBackground]).border(1.dp, theme[fleet.compose.theme.keys.ThemeKeys.popupBorder])) {
          context.popup()
        }
      }
    }
  }
}

/** How many popups that take the keyboard focus are drawn: while one is, its actions take the keys (the shell's `key`). */
object FocusablePopups {
  val open = java.util.concurrent.atomic.AtomicInteger()
}

/** Places a popup at the side of its anchor that [position] names, shifted by its offset. */
private class PopupBeside(private val position: PopupPosition, private val density: androidx.compose.ui.unit.Density) : androidx.compose.ui.window.PopupPositionProvider {
  override fun calculatePosition(
    anchorBounds: androidx.compose.ui.unit.IntRect,
    windowSize: androidx.compose.ui.unit.IntSize,
    layoutDirection: androidx.compose.ui.unit.LayoutDirection,
    popupContentSize: androidx.compose.ui.unit.IntSize,
  ): androidx.compose.ui.unit.IntOffset {
    val dx = with(density) { position.offset.x.roundToPx() }
    val dy = with(density) { position.offset.y.roundToPx() }
    return when (position.place) {
      noria.model.PopupPlace.Right -> androidx.compose.ui.unit.IntOffset(anchorBounds.right + dx, anchorBounds.top + dy)
      noria.model.PopupPlace.Left -> androidx.compose.ui.unit.IntOffset(anchorBounds.left - popupContentSize.width - dx, anchorBounds.top + dy)
      noria.model.PopupPlace.Bottom -> androidx.compose.ui.unit.IntOffset(anchorBounds.left + dx, anchorBounds.bottom + dy)
      noria.model.PopupPlace.Top -> androidx.compose.ui.unit.IntOffset(anchorBounds.left + dx, anchorBounds.top - popupContentSize.height - dy)
    }
  }
}

/** [content] with its clicks going to [onClick] (the pointer's change with them). */
@Composable
fun NoriaContext.clickable(onClick: noria.ui.events.HandlerScope.(androidx.compose.ui.input.pointer.PointerInputChange) -> Unit, content: @Composable (NoriaContext) -> Unit) {
  val context = this
  androidx.compose.foundation.layout.Box(Modifier.onClick(onClick)) { content(context) }
}

/** [content] in a part that the pointer's events do not pass through to what lies below. */
@Composable
fun NoriaContext.mouseBlocker(content: @Composable NoriaContext.() -> Unit) {
  androidx.compose.foundation.layout.Box { content() }
}

private val popupExclusivityGroups = java.util.concurrent.atomic.AtomicInteger()

/** A group of popups of which one at a time is open: its id. */
@Composable
fun rememberPopupExclusivityGroupId(): Int = androidx.compose.runtime.remember { popupExclusivityGroups.incrementAndGet() }

/** The shortcut of a trigger or of an action (its id), as a label. */
@Composable
fun NoriaContext.shortcutLabel(trigger: Any) {
  val shown = when (trigger) {
    is noria.model.CommonTrigger -> trigger.name
    is noria.model.ActionId -> fleet.frontend.actions.getActionShortcuts(trigger).joinToString(" ") { it.name }
    else -> trigger.toString()
  }
  fleet.compose.theme.components.UiText(shown, Color.Gray)
}

/** A button showing [icon]: a click opens (or closes) [menu] beside it, at [placement]. */
@Composable
fun NoriaContext.iconPopupButton(
  icon: fleet.frontend.icons.IconKey,
  style: fleet.compose.theme.components.ButtonStyle,
  placement: PopupPosition,
  menu: @Composable NoriaContext.() -> Unit,
) {
  val open = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
  withPopup(popup = menu, visible = open.value, position = placement, closeOnOutsideClick = true, popupFocusPolicy = noria.model.PopupFocusPolicy.NonFocusable) {
    fleet.compose.theme.components.Button(onClick = { open.value = !open.value }, style = style) { fleet.compose.theme.components.Icon(icon) }
  }
}

/** The group of popups of which one is open at a time. */
data class PopupExclusivityGroupId(val id: Int)

/**
 * [extraOverlayContract] with, while [open] holds, [popupContent] at the side that [position] names;
 * the popup is part of the drawing, so the flags, [focusPolicy] and [exclusivityGroupId] do not matter here.
 */
@Composable
fun NoriaContext.withCloseablePopup(
  open: noria.StateCell<Boolean>,
  popupContent: @Composable NoriaContext.() -> Unit,
  position: PopupPosition,
  closeOnOutsideClick: Boolean,
  closeOnEscape: Boolean,
  focusPolicy: noria.model.PopupFocusPolicy,
  exclusivityGroupId: PopupExclusivityGroupId,
  extraOverlayContract: @Composable NoriaContext.() -> Unit,
) = withPopup(popupContent, open.read(), position, closeOnOutsideClick, focusPolicy, extraOverlayContract)

/**
 * A popup of the button that takes this modifier, shown while [popupState] holds: the shell draws none
 * (a button with one fix opens it only for a fix with settings, which the backend gives beside another),
 * so [exclusivityGroupId] and [onDismissRequest] do not matter here.
 */
fun Modifier.closeablePopup(
  popupState: noria.StateCell<Boolean>,
  exclusivityGroupId: PopupExclusivityGroupId,
  onDismissRequest: (noria.ui.events.HandlerScope) -> Unit,
): Modifier = this

/** A box that lets no pointer event through to what is below it. */
fun mouseBlocker(modifier: Modifier): Modifier = modifier.then(Modifier.clickable(enabled = true, onClick = {}))

/** A field of one line of text as it is drawn: its text, and where its edits go. */
class TextField(var text: String, var onChange: (String) -> Unit) {
  /** [typed] goes at the end of the text; the new text goes to onChange. */
  fun type(typed: String) {
    text += typed
    onChange(text)
  }
}

/** The text field that has the keyboard focus (the last one clicked, while it is drawn): the shell's `type` goes there. */
object TextFields {
  @Volatile var focused: TextField? = null
}

/** A field of one line of text showing [value]; a click gives it the focus, and each edit goes to [onChange]. */
@Composable
fun NoriaContext.TextInput(value: String, onChange: (String) -> Unit) {
  val field = androidx.compose.runtime.remember { TextField(value, onChange) }
  field.text = value
  field.onChange = onChange
  androidx.compose.runtime.DisposableEffect(field) { onDispose { if (TextFields.focused === field) TextFields.focused = null } }
  Box(Modifier.clickable { TextFields.focused = field }.border(1.dp, Color.Gray).padding(4.dp)) {
    UiText(value)
  }
}

/** A list of [items] to choose one from, [value] marked (as [label] names each); a click on an item hands it to [onSelect]. The shell draws it open. */
@Composable
fun <T> NoriaContext.Dropdown(items: List<T>, value: T, label: (T) -> String, onSelect: (T) -> Unit) {
  Column(Modifier.border(1.dp, Color.Gray)) {
    for (item in items) {
      Row(Modifier.clickable { onSelect(item) }.padding(horizontal = 4.dp, vertical = 2.dp)) {
        UiText(if (item == value) "● " else "○ ", Color.Gray)
        UiText(label(item))
      }
    }
  }
}

/** The shortcut of [trigger] where the UI composes, as a label; the shell's keymap gives none. */
@JvmName("triggerToShortcutIn")
fun NoriaContext.triggerToShortcut(trigger: CommonTrigger): String? = null
