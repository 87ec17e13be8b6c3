/* Stand-in for the host UI framework's components (noria.ui.components), on Compose: scrolling, links, shortcut labels. */
package noria.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import fleet.compose.theme.keys.TextStyleKey
import noria.NoriaContext
import noria.model.CommonTrigger
import noria.ui.core.ScrollDirection
import noria.ui.core.ScrollState
import noria.ui.events.HandlerScope

/** [body] in a view that scrolls in [direction], starting from and recording [scrollState]. */
@Composable
fun NoriaContext.scroll(direction: ScrollDirection, scrollState: MutableState<ScrollState>, body: @Composable NoriaContext.() -> Unit) {
  val state = rememberScrollState(scrollState.value.offset)
  LaunchedEffect(state) { snapshotFlow { state.value }.collect { scrollState.value = ScrollState(it) } }
  Box(Modifier.verticalScroll(state)) { body() }
}

/** An underlined text; a click runs [onClick] in this context. */
@Composable
fun NoriaContext.Link(text: String, style: TextStyleKey, color: Color, onClick: HandlerScope.() -> Unit) {
  BasicText(text, Modifier.clickable { HandlerScope(actionContext).onClick() },
            style = TextStyle(color = color, fontSize = style.fontSize, fontWeight = style.fontWeight, textDecoration = TextDecoration.Underline))
}

/** The shortcut text of [trigger]; the shell has no keyboard map, so there is none to show. */
fun triggerToShortcut(trigger: CommonTrigger): String? = null
