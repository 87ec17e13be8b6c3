/*
 * Renders chooser popups for two entity types: expression choosers, whose items are source
 * locations in the editor document, and string choosers, whose items are strings. Each popup
 * appears either as a resizable list below the anchor or as a one-row cycler above it. Per-class
 * list-model factories are stored as ChooserPopupRendererEntity records and looked up again by the
 * popup's runtime class. Choosing an item runs confirm inside a saga tied to the popup entity. Any
 * write to the entity first checks that the entity still exists. For expressions, moving the list
 * cursor also updates markup through onSelect.
 */
package fleet.frontend.code.extract

import andel.editor.substring
import andel.text.TextLines
import andel.text.TextRange
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.SymbolLocation
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.cellTextWithHighlighter
import fleet.compose.theme.defaultPopupModifier
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.surface
import fleet.compose.theme.theme
import fleet.compose.theme.ui.largeShadow
import fleet.frontend.LocalPluginScope
import fleet.frontend.editor.components.toEditorPopup
import fleet.frontend.editorPopupRenderer
import fleet.frontend.ui.db.globalResizable
import fleet.kernel.change
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import kotlin.reflect.KClass
import noria.NoriaContext
import noria.scope
import noria.model.CommonTrigger
import noria.model.PopupFocusPolicy
import noria.model.PopupPlace
import noria.model.Propagate
import noria.model.buildAction
import noria.model.components.editor.EditorPopup
import noria.ui.components.list.ListModel
import noria.ui.components.list.defaultListCell
import noria.ui.components.list.defaultListState
import noria.ui.components.list.listModel
import noria.ui.components.list.onListCursorChange
import noria.ui.NoriaColumnScope
import noria.ui.NoriaRowScope
import noria.ui.core.boundary
import noria.ui.core.contextActions

/**
 * Stores a new ChooserPopupRendererEntity keyed by the popup class. The factory goes in through
 * uncheckedCast, so no type check happens here. The lookup in chooserPopup is only sound if the
 * registered class matches the type the lambda accepts.
 */
@ContributionPoint
private fun <T : ChooserPopupEntity<*>> ContributionScope.chooserPopupRenderer(
  popup: KClass<out T>,
  chooser: @Composable NoriaContext.(T) -> ListModel<*>,
) {
  new(ChooserPopupRendererEntity) {
    it[ChooserPopupRendererEntity.KClassAttr] = popup
    it[ChooserPopupRendererEntity.RendererAttr] = uncheckedCast(chooser)
  }
}

/**
 * The function that renders the list model for this [ChooserPopupEntity], if one is registered.
 */
internal val ChooserPopupEntity<*>.chooserPopup: (@Composable NoriaContext.(ChooserPopupEntity<*>) -> ListModel<*>)?
  get() = entity(ChooserPopupRendererEntity.KClassAttr, this::class)?.renderer

/**
 * Each chooser type gets two registrations: an editor popup renderer and a list-model factory.
 * Both use the createListModel overload matching the type.
 */
fun ContributionScope.registerRenderingFunction() {
  editorPopupRenderer(ExpressionChooserPopupEntity) { entity ->
    renderChooserPopup(entity)
  }
  editorPopupRenderer(StringChooserPopupEntity) { entity ->
    renderChooserPopup(entity)
  }
  chooserPopupRenderer(ExpressionChooserPopupEntity::class) {
    createListModel(it)
  }
  chooserPopupRenderer(StringChooserPopupEntity::class) {
    createListModel(it)
  }
}

/**
 * A null showAsList counts as list mode. Only an explicit false gives the compact row at
 * PopupPlace.Top. In both modes the popup closes when it loses focus.
 */
internal fun <T : Any> PluginScope.renderChooserPopup(popup: ChooserPopupEntity<T>): EditorPopup {
  val showAsList = popup.showAsList
  return popup.toEditorPopup(
    scope = this,
    focusPolicy = PopupFocusPolicy.CloseOnUnfocus,
    place = if (showAsList != false) PopupPlace.Bottom else PopupPlace.Top,
  ) {
    if (showAsList != false) chooserPopupAsList(it)
    else chooserPopup(it)
  }
}

@Composable
private fun <T : Any> NoriaContext.chooserPopupAsList(chooserEntity: ChooserPopupEntity<T>) {
  // The resizable area is keyed by the entity's qualified class name and starts at 400 by 200 dp.
  globalResizable(chooserEntity::class.qualifiedName.toString(), DpSize(400.dp, 200.dp)) {
    Column(
      Modifier
        .largeShadow(RoundedCornerShape(bottomStart = 4.dp, bottomEnd = 4.dp))
        .surface(
          theme[ThemeKeys.popupBackground],
          Thickness.regular,
          theme[ThemeKeys.border],
          RoundedCornerShape(0.dp, 0.dp, 4.dp, 4.dp)
        )
    ) {
      // ChooserPopupListColumn yields a column-scoped function. It is invoked with a
      // NoriaColumnScope built from this context and the Column receiver.
      ChooserPopupListColumn(chooserEntity)(NoriaColumnScope(this@chooserPopupAsList, this))
    }
  }
}

@Composable
private fun <T : Any> NoriaContext.chooserPopup(chooserEntity: ChooserPopupEntity<T>) {
  // The current item index starts at defaultIndex, or 0 if that is null. It is remembered across
  // recompositions and shared by the three actions and ChooserPopupActionsRow.
  val index = remember { mutableStateOf(chooserEntity.defaultIndex ?: 0) }
  val scope = LocalPluginScope.current
  boundary {
    Row(
      defaultPopupModifier
        .padding(8.dp)
        .focusTarget()
        .contextActions(
          buildAction(
            actionId = ChooserPopupActionIds.selectNextOccurrence,
            name = "Select Next Occurrence",
          ) {
            shortcut(CommonTrigger.FocusNext)
            action {
              // The item count comes from sourceLocations() for expressions and from data for
              // strings. Any other entity type throws.
              val size = when (chooserEntity) {
                is ExpressionChooserPopupEntity -> chooserEntity.sourceLocations().size
                is StringChooserPopupEntity -> chooserEntity.data.size
                else -> error("Unknown chooser popup entity $chooserEntity")
              }
              // The size check avoids a modulo by zero. Stepping forward wraps around: with size
              // 3, index 2 goes to 0.
              if (size > 0) {
                index.value = (index.value + 1) % size
              }
            }
          },
          buildAction(
            actionId = ChooserPopupActionIds.selectPreviousOccurrence,
            name = "Select Previous Occurrence",
            handler = {
              shortcut(CommonTrigger.FocusPrev)
              action {
                val size = when (chooserEntity) {
                  is ExpressionChooserPopupEntity -> chooserEntity.sourceLocations().size
                  is StringChooserPopupEntity -> chooserEntity.data.size
                  else -> error("Unknown chooser popup entity $chooserEntity")
                }
                if (size > 0) {
                  // Adding size before the modulo keeps the result non-negative. With size 3,
                  // index 0 goes to (0 - 1 + 3) % 3 = 2.
                  index.value = (index.value - 1 + size) % size
                }
              }
            }
          ),
          buildAction(
            actionId = ChooserPopupActionIds.apply,
            name = "Apply",
            handler = {
              shortcut(CommonTrigger.Confirm)
              action {
                // The when yields true when the index is out of range. takeIf then turns that into
                // a message, and leaves null when the index is valid.
                val errorMessage = when (chooserEntity) {
                  is ExpressionChooserPopupEntity -> chooserEntity.sourceLocations().size <= index.value
                  is StringChooserPopupEntity -> chooserEntity.data.size <= index.value
                  else -> error("Unknown chooser popup entity $chooserEntity")
                }.takeIf { it }?.let { "Index ${index.value} is out of bounds" }

                if (errorMessage != null) {
                  error("Failed to apply: $errorMessage")
                }
                // The confirm call runs in a saga bound to chooserEntity, using the element of
                // data at the current index.
                scope.saga(chooserEntity) { chooserEntity.confirm(chooserEntity.data[index.value]) }
              }
            }
          ),
        ),
      content = {
        val item = when (chooserEntity) {
          is ExpressionChooserPopupEntity -> chooserEntity.sourceLocations().getOrNull(index.value)
            ?.let { chooserEntity.editor.document.text.substring(it.targetRange) }
          is StringChooserPopupEntity -> chooserEntity.data.getOrNull(index.value)
          else -> error("Unknown chooser popup entity $chooserEntity")
        }
        UiText(item.orEmpty())
        Spacer(Modifier.width(8.dp))
        ChooserPopupActionsRow(index, chooserEntity)(NoriaRowScope(this@chooserPopup, this))
      }
    )
  }
}

@Composable
internal fun NoriaContext.createListModel(stringChooserPopupEntity: StringChooserPopupEntity): ListModel<String> {
  // first() throws on an empty list, so data must hold at least one item. The list cursor starts
  // on that item.
  val first = stringChooserPopupEntity.data.first()
  val listState = defaultListState(first)
  val pluginScope = LocalPluginScope.current
  return listModel(
    stringChooserPopupEntity.data,
    state = listState,
    keyFun = { items ->
      items.singleOrNull()?.let { item ->
        pluginScope.saga(stringChooserPopupEntity) {
          // The entity may already be gone, for example once the popup has closed. So selected is
          // written only inside change, and only if the entity still exists. confirm then runs
          // either way.
          change {
            if (stringChooserPopupEntity.exists()) {
              stringChooserPopupEntity.selected = item
            }
          }
          stringChooserPopupEntity.confirm(item)
        }
      }
      Propagate.STOP
    },
    toString = { it },
    cell = { item, opts ->
      defaultListCell(opts, ChooserItemCellColors) { UiText(item) }
    }
  )
}

@Composable
internal fun NoriaContext.createListModel(expressionChooserEntity: ExpressionChooserPopupEntity): ListModel<SymbolLocation> {
  // Like the string case, sourceLocations() must be non-empty or first() throws.
  val firstItem = expressionChooserEntity.sourceLocations().first()
  val listState = defaultListState(firstItem)
  val pluginScope = LocalPluginScope.current
  return listModel(
    expressionChooserEntity.sourceLocations(),
    state = listState,
    keyFun = { locations ->
      locations.singleOrNull()?.let { location ->
        pluginScope.saga(expressionChooserEntity) { expressionChooserEntity.onSelect(location); expressionChooserEntity.confirm(location) }
      }
      Propagate.STOP
    },
    toString = { location -> if (expressionChooserEntity.exists()) expressionChooserEntity.text(location) else null },
    cell = { item, opts ->
      defaultListCell(opts, ChooserExpressionItemCellColors) { colors ->
        renderExpression(expressionChooserEntity.editor.document.text.view().lines(), item.targetRange, colors)
      }
    }
  ).also {
    // Every cursor move re-highlights the newly focused location through onSelect. A null cursor
    // does nothing.
    onListCursorChange(it, 0) { symbolLocation ->
      symbolLocation?.let { expressionChooserEntity.onSelect(symbolLocation) }
    }
  }
}

/**
 * Renders the text of [targetRange]; expressions spanning more than three lines are shortened to
 * their first two and last two lines with an ellipsis in between.
 */
@Composable
internal fun NoriaContext.renderExpression(lines: TextLines, targetRange: TextRange, colors: ItemCellColors) {
  // The range end is exclusive, so end - 1 is its last character, and endLine is the line holding
  // that character.
  val startLine = lines.atCharOffset(targetRange.start)
  val endLine = lines.atCharOffset(targetRange.end - 1)
  val lineCount = endLine.lineNumber - startLine.lineNumber + 1

  // On a single line, leading whitespace is trimmed and the highlight offsets shift by the trimmed
  // amount, then get clamped. Example: line "    foo(bar)" starting at char 100 with range
  // 104..112 gives trimAmount 4 and a highlight of 0..8.
  if (lineCount == 1L) {
    val text = startLine.toString().trimStart()
    val trimAmount = startLine.lengthL - text.length
    cellTextWithHighlighter(
      text,
      (targetRange.start - startLine.fromChar - trimAmount).toInt().coerceAtLeast(0),
      (targetRange.end - startLine.fromChar - trimAmount).toInt()
        .coerceAtMost(text.length),
      colors
    )
  }
  else {
    // The start text runs from the range start to the end of its line. The end text runs from the
    // end line's start to the range end. Both are trimmed.
    val startText = startLine.text(targetRange.start, startLine.toChar).trim().toString()
    val endText = endLine.text(endLine.fromChar, targetRange.end).trim().toString()

    // With two lines only the two ends are shown. With three lines the whole middle line is added.
    // With more, the line after the start and the line before the end are kept, and everything
    // between them is dropped.
    val sections: List<CharSequence> = when (lineCount) {
      2L -> listOf(startText, endText)
      3L -> listOf(
        startText,
        requireNotNull(startLine.next()).asCharSequence().trim(),
        endText
      )
      else -> listOf(
        startText,
        requireNotNull(startLine.next()).asCharSequence().trim(),
        requireNotNull(endLine.prev()).asCharSequence().trim(),
        endText
      )
    }

    Row {
      cellTextWithHighlighter(sections[0].toString(), 0, sections[0].length, colors)
      // Each section after the first is preceded by 16 dp of spacing. With four sections, the gap
      // before index 2 also holds an ellipsis for the dropped lines.
      for (x in 1..sections.lastIndex)
        // scope(x) gives each iteration its own key, so the repeated children of the loop stay
        // apart.
        scope(x) {
          Spacer(Modifier.width(4.dp))
          if (x == 2 && sections.size == 4) {
            Spacer(Modifier.width(8.dp))
            UiText("…")
            Spacer(Modifier.width(8.dp))
          }
          else {
            Spacer(Modifier.width(8.dp))
          }
          Spacer(Modifier.width(4.dp))
          cellTextWithHighlighter(sections[x].toString(), 0, sections[x].length, colors)
        }
    }
  }
}

/**
 * Highlights the chosen location by setting markup intervals inside a change. It skips the update
 * if the popup entity no longer exists.
 */
private suspend fun ExpressionChooserPopupEntity.onSelect(symbolLocation: SymbolLocation) {
  val popup = this
  change {
    if (popup.exists()) {
      setMarkupIntervals(popup, symbolLocation)
    }
  }
}

/**
 * Returns the document text covered by the location's target range. The list's toString uses it
 * while the entity exists.
 */
private fun ExpressionChooserPopupEntity.text(symbolLocation: SymbolLocation): String =
  editor.document.text.substring(symbolLocation.targetRange)

/**
 * T is erased, so this cast performs no runtime check. A wrong type fails only later, where the
 * value is used.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> uncheckedCast(any: Any?): T = any as T
