/*
 * Renders the per-editor analysis status widget: a spinner, a checkmark, a daemon-error card, or
 * problem-count cards, plus a separate lock indicator for read-only files. EditorFileStatus turns
 * an AnalysisStatus into the sealed EditorFileStatus through toEditorStatus. It remembers whether
 * a first analysis has finished, so a later re-analysis keeps the old counts on screen marked as
 * reloading. Problem counts go to Cards, which shows stacked collapsed cards when the editor has
 * no live ProblemsViewEntity, and otherwise an animated row of toggle tags. Most content is
 * wrapped by withAutoImport, and colours are picked per ProblemSeverity from theme keys.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.onClick
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists

import fleet.common.document.EditorEntity
import fleet.compose.foundation.LaunchedBackgroundEffect
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.ToggleButton
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.components.toggleButtonStyle
import fleet.compose.theme.graphics.applyAlpha
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.editor.autoImportWidgets
import fleet.frontend.editor.EditorRenderingSettingsKeys
import fleet.frontend.editor.components.ProblemSeverity
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.frontend.icons.IconKeys
import fleet.frontend.localPluginScope
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.plugins.PluginScope
import fleet.util.text.pluralizeIf

import kotlinx.coroutines.delay

import noria.LocalNoriaContext
import noria.NoriaContext
import noria.memo
import noria.scope
import noria.model.FleetActionIds
import noria.ui.withModifier
import noria.ui.core.boundary
import noria.ui.events.HandlerScope

import org.jetbrains.annotations.Nls

/**
 * Corner radius for the status row backgrounds; it is also the horizontal step between stacked
 * collapsed cards and, doubled, the label offset passed to CardsExpanded.
 */
internal val roundedCornerSize: Dp = 6.dp

/**
 * Diameter of the single card in the daemon-error branch; the collapsed problem cards in Cards use
 * 18.dp instead.
 */
internal val cardSize = 24.dp

/**
 * Picks one widget per EditorFileStatus state. visibleState drives the expand and collapse
 * animation only in the expanded problems branch, and requestEditorFocus is handed on to the click
 * handlers there.
 */
@Composable
fun NoriaContext.EditorFileStatus(
  status: AnalysisStatus,
  editor: EditorEntity,
  visibleState: MutableTransitionState<Boolean>,
  requestEditorFocus: () -> Unit,
) {
  boundary {
    val pluginScope: PluginScope = getCurrent(localPluginScope)
    // Remembered with a constant key, so the flag lives as long as this composition. Nothing here
    // resets it, so once any analysis has finished, later in-progress analyses show the previous
    // counts instead of the spinner.
    val firstLoadingDone = remember(Unit) {
      mutableStateOf(false)
    }
    // The flag only matters for later passes, because toEditorStatus ignores it whenever
    // analysisFinished is true.
    if (status.analysisFinished) {
      firstLoadingDone.value = true
    }
    val efs = toEditorStatus(status, firstLoadingDone.value)
    when (efs) {
      is EditorFileStatus.Analyzing -> withAutoImport(editor) { Spinner() }
      is EditorFileStatus.NoProblemsFound -> withAutoImport(editor) { Checkmark() }
      is EditorFileStatus.WarnAbout -> {
        withAutoImport(editor) {
          // A plain warning-coloured square with no count; the daemon error messages follow it as
          // text, joined one per line.
          Card(cardSize, type = ProblemSeverity.Warning, text = null, reloading = false)
          UiText(
            efs.daemonErrors.joinToString("\n"),
            cardTextColor(ProblemSeverity.Warning, false),
            TextStyleKeys.medium,
          )
        }
      }
      is EditorFileStatus.SomeProblemsFound -> {
        // Not wrapped in withAutoImport here, because Cards applies that wrapper itself, and only
        // in its collapsed branch.
        Cards(
          editor,
          efs.infoItems,
          pluginScope,
          requestEditorFocus,
          efs.reloading,
          visibleState
        )
      }
    }
  }
}


/**
 * Shows a lock icon with a tooltip. Its background starts as half-alpha secondary background, then
 * after 500 ms fades linearly to transparent over 1000 ms, a short highlight when the indicator
 * appears.
 */
@Composable
fun NoriaContext.ReadOnlyFileStatus(editor: EditorEntity) {
  val animationOn = remember {
    mutableStateOf(false)
  }
  // Holds the target colour for the animation, not necessarily a transparent one: the tinted
  // colour until animationOn flips, then Color.Transparent.
  val transparent = if (animationOn.value) Color.Transparent else theme.get(ThemeKeys.backgroundSecondary).applyAlpha(0.5f)
  val background = animateColorAsState(transparent, animationSpec = tween(durationMillis = 1000, easing = LinearEasing))
  // Flipping the flag after the delay changes the target, and animateColorAsState then
  // interpolates from the tinted colour to transparent.
  LaunchedBackgroundEffect {
    delay(500)
    animationOn.value = true
  }
  withAutoImport(editor) {
      Icon(
        IconKeys.locked,
        modifier = Modifier
          .tooltip("Read-only file. Changes cannot be made.")
          .padding(4.dp)
          .background(background.value, shape = RoundedCornerShape(4.dp))
          .padding(4.dp),
      )
  }
}

/**
 * Draws up to three overlapping cards in a Box, where later children paint on top.
 * rotationPercentage scales the step: at the default 100 the offset is 6.dp, at 50 it is 3.dp. The
 * minimum width grows by one step per extra item, e.g. three items give 32 + 6 × 2 = 44.dp.
 */
@Composable
internal fun NoriaContext.CardsCollapsed(
  diameter: Dp,
  infoItems: List<Pair<ProblemSeverity, Int>>,
  reloading: Boolean,
  rotationPercentage: Float = 100f,
){
  val offset = roundedCornerSize * rotationPercentage / 100
  Box(
    modifier = Modifier
      .widthIn(min = 32.dp + roundedCornerSize * (infoItems.size - 1))
      .padding(4.dp)
      .tooltip("Open Problems", id = FleetActionIds.NextProblem.id.id),
    content = {
      infoItems.forEachIndexed { index, (type, count) ->
        scope(index) {
          // Counts from the end, so the last item gets 0 and sits in front with no indent. For
          // [Warning, Error], Error is in front and Warning is shifted 6.dp right. A third item
          // from the end is shifted two steps and 2.dp down. Items at reversedIndex 3 or above
          // match no branch below and draw nothing, though they still widen the Box.
          val reversedIndex = infoItems.size - index - 1
          withModifier(
            Modifier.padding(
              start = when (reversedIndex) {
                1 -> offset
                2 -> offset + offset
                else -> 0.dp
              },
              top = if (reversedIndex == 2) 2.dp else 0.dp,
            )
          ) {
            // Only the front card carries the severity colour and the count. The cards behind it
            // use Card's default type, Error, whatever their own severity.
            when (reversedIndex) {
              // top card
              0 -> Card(
                diameter = diameter,
                type = type,
                text = if (!reloading && count != 0) count.toString() else null,
                reloading = reloading,
              )
              // bottom card
              1 -> Card(diameter = diameter, reloading = reloading)
              //cards in the back
              2 -> Card(diameter = diameter, reloading = reloading)
            }
          }
        }
      }
    }
  )
}

/**
 * Draws an island-coloured frame with 6.dp corners and 2.dp padding around an inner square
 * coloured by severity. The inner square is diameter minus 4.dp per side, so 24.dp gives 20.dp.
 * Any text is centred in it.
 */
@Composable
internal fun NoriaContext.Card(
  diameter: Dp,
  type: ProblemSeverity = ProblemSeverity.Error,
  text: String? = null,
  reloading: Boolean,
) {
  Box(
    modifier = Modifier
      .background(theme.get(ThemeKeys.islandBackground), RoundedCornerShape(6.dp))
      .padding(2.dp)
      .size(diameter - 4.dp, diameter - 4.dp)
      .background(cardBackgroundColor(type, reloading), RoundedCornerShape(3.dp)),
    contentAlignment = Alignment.Center,
    content = {
      if (text != null) {
        UiText(text, cardTextColor(type, reloading), TextStyleKeys.medium)
      }
    }
  )
}

/**
 * Looks up the ProblemsViewEntity attached to this editor through the editorAttr index. If there
 * is none, if it no longer exists, or if it is closing, it shows clickable collapsed cards that
 * call cardsClick. Otherwise it shows the expanded row, sliding in and out from the right by its
 * full width as visibleState changes.
 */
@Composable
private fun NoriaContext.Cards(
  editorEntity: EditorEntity,
  infoItems: List<Pair<ProblemSeverity, Int>>,
  pluginScope: PluginScope,
  requestEditorFocus: () -> Unit,
  reloading: Boolean,
  visibleState: MutableTransitionState<Boolean>,
) {
  boundary {
    val problemsViewEntity: ProblemsViewEntity? = entity(ProblemsViewEntity.editorAttr, editorEntity)
    // The exists() and closing checks keep the expanded row from reading filters off an entity
    // that is gone or being torn down.
    if (problemsViewEntity == null || !problemsViewEntity.exists() || problemsViewEntity.closing) {
      withModifier(
        Modifier
          .pointerHoverIcon(PointerIcon.Hand)
          .onClick(onClick = { cardsClick(requestEditorFocus, pluginScope, editorEntity) })
      ) {
        withAutoImport(editorEntity) {
          CardsCollapsed(
            diameter = 18.dp,
            infoItems = infoItems,
            reloading = reloading,
          )
        }
      }
    }
    else {
      AnimatedVisibility(visibleState = visibleState,
                         enter = fadeIn() + slideInHorizontally(
                           initialOffsetX = { fullWidth -> fullWidth },
                         ),
                         exit = fadeOut() + slideOutHorizontally(
                           targetOffsetX = { fullWidth -> fullWidth },
                         ),
                         content = {
                           val labelOffset = roundedCornerSize * 2
                           CardsExpanded(
                             infoItems,
                             editorEntity,
                             labelOffset,
                             problemsViewEntity.filters,
                             requestEditorFocus,
                             reloading,
                           )
                         })
    }
  }
}

/**
 * Places the tag row at the top-end of its Box. ExpandedCardsRowContent returns a RowScope lambda,
 * which is invoked right away with this Row's scope.
 */
@Composable
internal fun NoriaContext.CardsExpanded(
  typeToCountList: List<Pair<ProblemSeverity, Int>>,
  editorEntity: EditorEntity,
  labelOffset: Dp,
  filters: Set<ProblemSeverity>,
  requestEditorFocus: () -> Unit,
  reloading: Boolean,
) {
  val pluginScope = getCurrent(localPluginScope)
  Box(modifier = Modifier.padding(top = 1.dp),
      contentAlignment = Alignment.TopEnd,
      content = {
        Row(
          modifier = Modifier
            .background(theme.get(ThemeKeys.islandBackground),
                        RoundedCornerShape(roundedCornerSize, roundedCornerSize, roundedCornerSize),
            )
            .padding(4.dp),
          verticalAlignment = Alignment.CenterVertically,
          content = { ExpandedCardsRowContent(typeToCountList, pluginScope, editorEntity, labelOffset, filters, reloading, requestEditorFocus)(this) })
      })
}

/**
 * Horizontal padding is one sixth of the given value, e.g. 12.dp becomes 2.dp per side. The
 * receiver is RowScope, not NoriaContext, so the tag is reached through LocalNoriaContext.current.
 * The label comes from tooltipString, e.g. "1 error".
 */
@Composable
internal fun RowScope.ExpandedCard(
  horizontalPadding: Dp,
  type: ProblemSeverity,
  isOn: Boolean,
  count: Int,
  reloading: Boolean,
  onClick: () -> Unit,
) {
  Box(
    modifier = Modifier.padding(
      horizontal = horizontalPadding / 6,
      vertical = 1.dp,
    ),
    content = {
      LocalNoriaContext.current.ProblemTypeTag(
        type.tooltipString(count),
        type, isOn, onClick = { onClick() }
      )
    },
  )
}

/**
 * Builds the sort menu: a header and two actions that exclude each other. The checkmark follows
 * the single byLineNumber flag, so exactly one item is ever checked. Each action closes the menu
 * and applies its change asynchronously in the current plugin scope.
 */
@Composable
internal fun NoriaContext.problemsViewSettingsList(settings: ProblemsViewSettingsEntity): List<MenuItem> {
  val pluginScope = getCurrent(localPluginScope)

  return listOf(
    MenuItem.Header(text = "Sort by"),
    MenuItem.Action(
      title = "Line Number",
      icon = if (settings.sortBySettings.byLineNumber) IconKeys.checkmark else null,
      enabled = true,
      closeOnAction = true,
      action = {
        pluginScope.changeAsync { sortByLineNumber(settings) }
      }
    ),
    MenuItem.Action(
      title = "Severity",
      icon = if (!settings.sortBySettings.byLineNumber) IconKeys.checkmark else null,
      enabled = true,
      closeOnAction = true,
      action = {
        pluginScope.changeAsync { sortBySeverity(settings) }
      }
    )
  )
}

/**
 * Maps each severity to its default tag background key. The same four keys are used for the
 * background of ProblemTypeTag.
 */
@Composable
private fun NoriaContext.cardBackgroundColor(info: ProblemSeverity, reloading: Boolean): Color {
  return when (info) {
    ProblemSeverity.WeakWarning -> {
      theme.get(ThemeKeys.problemsWidgetTagWeakWarningBackgroundDefault)
    }
    ProblemSeverity.Warning -> {
      theme.get(ThemeKeys.problemsWidgetTagWarningBackgroundDefault)
    }
    ProblemSeverity.Error -> {
      theme.get(ThemeKeys.problemsWidgetTagErrorBackgroundDefault)
    }
    ProblemSeverity.AI -> {
      theme.get(ThemeKeys.problemsWidgetTagAiWarningBackgroundDefault)
    }
  }
}

/**
 * Text colour counterpart of cardBackgroundColor, used both for card counts and for the
 * daemon-error text.
 */
@Composable
private fun NoriaContext.cardTextColor(info: ProblemSeverity, reloading: Boolean): Color {
  return when (info) {
    ProblemSeverity.WeakWarning -> theme.get(ThemeKeys.problemsWidgetTagWeakWarningTextDefault)
    ProblemSeverity.Warning -> theme.get(ThemeKeys.problemsWidgetTagWarningTextDefault)
    ProblemSeverity.Error -> theme.get(ThemeKeys.problemsWidgetTagErrorTextDefault)
    ProblemSeverity.AI -> theme.get(ThemeKeys.problemsWidgetTagAiWarningTextDefault)
  }
}

/**
 * Prefixes the count to the severity name and asks for a plural only when the count is above 1. So
 * Error with 1 gives "1 error", and a count of 0 keeps the singular word.
 */
private fun ProblemSeverity.tooltipString(count: Int): String {
  val severityText = when (this) {
    ProblemSeverity.WeakWarning -> "weak warning"
    ProblemSeverity.Warning -> "warning"
    ProblemSeverity.Error -> "error"
    ProblemSeverity.AI -> "AI warning"
  }
  return "$count ".plus(
    pluralizeIf(severityText, count > 1));
}

/**
 * Lays out builder content in a top-aligned row on the island background. When the setting is on
 * and at least one auto-import widget is available, the first such widget is appended after the
 * content.
 */
@Composable
internal fun NoriaContext.withAutoImport(editorEntity: EditorEntity, builder: @Composable NoriaContext.() -> Unit) {
  boundary {
    // memo caches the setting read for this boundary instead of querying it on every pass.
    val shouldWidgetBeShown = memo { showAutoImportWidget() }
    val autoImport = if (shouldWidgetBeShown) autoImportWidgets().firstOrNull() else null

    Row(
      verticalAlignment = Alignment.Top,
      modifier = Modifier.background(theme.get(ThemeKeys.islandBackground), RoundedCornerShape(roundedCornerSize))
    ) {
      builder()

      if (autoImport != null) {
        with(autoImport) {
          AutoImportWidget(editorEntity)
        }
      }
    }
  }
}

/**
 * Reads the frontend rendering setting that switches the auto-import widget on or off.
 */
internal fun showAutoImportWidget(): Boolean = queryFrontendSettings(EditorRenderingSettingsKeys.showAutoImportWidget)

// While a new analysis runs, the previous counts stay visible once the first analysis has finished.
private fun toEditorStatus(status: AnalysisStatus, firstLoadingDone: Boolean): EditorFileStatus {
  // A finished analysis with daemon errors always shows the warning state, even if problem counts
  // are present.
  return if (status.analysisFinished) {
    if (status.daemonErrors.isNotEmpty()) {
      EditorFileStatus.WarnAbout(status.daemonErrors)
    } else {
      // Builds the pairs in a fixed order (WeakWarning, Warning, Error, AI) and drops empty
      // categories. For example, 0 weak warnings, 2 warnings, 1 error and 0 AI warnings give
      // [(Warning, 2), (Error, 1)]. CardsCollapsed then shows Error in front with "1" on it.
      val infoItems = emptyList<Pair<ProblemSeverity, Int>>()
        .let { list ->
          if (status.weakWarnings.isNotEmpty()) {
            list + (ProblemSeverity.WeakWarning to status.weakWarnings.size)
          } else {
            list
          }
        }
        .let { list ->
          if (status.warnings.isNotEmpty()) {
            list + (ProblemSeverity.Warning to status.warnings.size)
          } else {
            list
          }
        }
        .let { list ->
          if (status.errors.isNotEmpty()) {
            list + (ProblemSeverity.Error to status.errors.size)
          } else {
            list
          }
        }
        .let { list ->
          if (status.aiWarnings.isNotEmpty()) {
            list + (ProblemSeverity.AI to status.aiWarnings.size)
          } else {
            list
          }
        }
      // Every category empty means the checkmark.
      if (infoItems.isNotEmpty()) {
        EditorFileStatus.SomeProblemsFound(infoItems, false)
      } else {
        EditorFileStatus.NoProblemsFound
      }
    }
  } else {
    // Mid-analysis after an earlier finish: the same list is rebuilt from the current status, but
    // without the AI category. reloading = true then hides the count on the collapsed cards.
    if (firstLoadingDone) {
      val infoItems = emptyList<Pair<ProblemSeverity, Int>>()
        .let { list ->
          if (status.weakWarnings.isNotEmpty()) {
            list + (ProblemSeverity.WeakWarning to status.weakWarnings.size)
          } else {
            list
          }
        }
        .let { list ->
          if (status.warnings.isNotEmpty()) {
            list + (ProblemSeverity.Warning to status.warnings.size)
          } else {
            list
          }
        }
        .let { list ->
          if (status.errors.isNotEmpty()) {
            list + (ProblemSeverity.Error to status.errors.size)
          } else {
            list
          }
        }
      if (infoItems.isNotEmpty()) {
        EditorFileStatus.SomeProblemsFound(infoItems, true)
      } else {
        // An earlier analysis has finished but there are no counts to carry over, so the spinner
        // shows.
        EditorFileStatus.Analyzing
      }
    } else {
      // Before any analysis has finished, the spinner always shows.
      EditorFileStatus.Analyzing
    }
  }
}

/**
 * Builds a toggle button coloured per severity for the default, hovered and pressed states, with
 * transparent borders. Selected and unselected use the same colours, and the unselected state is
 * dimmed to 50% alpha instead. Its decorations fix it to 20.dp high, at least 54.dp wide, 3.dp
 * corners, and not focusable.
 */
@Composable
private fun NoriaContext.ProblemTypeTag(
  text: String,
  type: ProblemSeverity,
  selected: Boolean,
  onClick: HandlerScope.() -> Unit,
) {
  val defaultStyle = toggleButtonStyle()
  val tagColors = defaultStyle.selectedColors.copy(
    background = theme[when (type) {
      ProblemSeverity.WeakWarning -> ThemeKeys.problemsWidgetTagWeakWarningBackgroundDefault
      ProblemSeverity.Warning -> ThemeKeys.problemsWidgetTagWarningBackgroundDefault
      ProblemSeverity.Error -> ThemeKeys.problemsWidgetTagErrorBackgroundDefault
      ProblemSeverity.AI -> ThemeKeys.problemsWidgetTagAiWarningBackgroundDefault
    }],
    backgroundHovered = theme[when (type) {
      ProblemSeverity.WeakWarning -> ThemeKeys.problemsWidgetTagWeakWarningBackgroundHovered
      ProblemSeverity.Warning -> ThemeKeys.problemsWidgetTagWarningBackgroundHovered
      ProblemSeverity.Error -> ThemeKeys.problemsWidgetTagErrorBackgroundHovered
      ProblemSeverity.AI -> ThemeKeys.problemsWidgetTagAiWarningBackgroundHovered
    }],
    backgroundPressed = theme[when (type) {
      ProblemSeverity.WeakWarning -> ThemeKeys.problemsWidgetTagWeakWarningBackgroundPressed
      ProblemSeverity.Warning -> ThemeKeys.problemsWidgetTagWarningBackgroundPressed
      ProblemSeverity.Error -> ThemeKeys.problemsWidgetTagErrorBackgroundPressed
      ProblemSeverity.AI -> ThemeKeys.problemsWidgetTagAiWarningBackgroundPressed
    }],
    text = theme[when (type) {
      ProblemSeverity.WeakWarning -> ThemeKeys.problemsWidgetTagWeakWarningTextDefault
      ProblemSeverity.Warning -> ThemeKeys.problemsWidgetTagWarningTextDefault
      ProblemSeverity.Error -> ThemeKeys.problemsWidgetTagErrorTextDefault
      ProblemSeverity.AI -> ThemeKeys.problemsWidgetTagAiWarningTextDefault
    }],
    textHovered = theme[when (type) {
      ProblemSeverity.WeakWarning -> ThemeKeys.problemsWidgetTagWeakWarningTextHovered
      ProblemSeverity.Warning -> ThemeKeys.problemsWidgetTagWarningTextHovered
      ProblemSeverity.Error -> ThemeKeys.problemsWidgetTagErrorTextHovered
      ProblemSeverity.AI -> ThemeKeys.problemsWidgetTagAiWarningTextHovered
    }],
    textPressed = theme[when (type) {
      ProblemSeverity.WeakWarning -> ThemeKeys.problemsWidgetTagWeakWarningTextPressed
      ProblemSeverity.Warning -> ThemeKeys.problemsWidgetTagWarningTextPressed
      ProblemSeverity.Error -> ThemeKeys.problemsWidgetTagErrorTextPressed
      ProblemSeverity.AI -> ThemeKeys.problemsWidgetTagAiWarningTextPressed
    }],
    border = Color.Transparent,
    borderHovered = Color.Transparent,
    borderPressed = Color.Transparent,
  )

  ToggleButton(
    text = text,
    modifier = (if (selected) Modifier else Modifier.alpha(0.5f)),
    style = defaultStyle.copy(
      decorations = defaultStyle.decorations.copy(
        shape = RoundedCornerShape(3.dp),
        height = 20.dp,
        minWidth = 54.dp,
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
        textStyle = TextStyleKeys.medium,
        focusable = false,
      ),
      colors = tagColors,
      selectedColors = tagColors,
    ),
    selected = selected,
    onClick = onClick,
  )
}

/**
 * The four display states produced by toEditorStatus and matched in EditorFileStatus.
 */
sealed interface EditorFileStatus {
  data class WarnAbout(val daemonErrors: List<String>) : EditorFileStatus
  data object NoProblemsFound : EditorFileStatus
  data object Analyzing : EditorFileStatus
  /**
   * infoItems holds only severities with a non-zero count. reloading is true when a new analysis
   * is still running and the counts come from the current status rather than a finished one.
   */
  data class SomeProblemsFound(val infoItems: List<Pair<ProblemSeverity, Int>>, val reloading: Boolean) : EditorFileStatus
}
