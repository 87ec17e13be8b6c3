/*
 * Draws the contents of the expanded problems row: an optional auto-import widget, then one card
 * per severity with spacers, a settings popup button and a close button. Each element runs inside
 * its own numbered Noria scope, so its memoized state stays tied to a fixed slot. Severity cards
 * also sit in a scope keyed by their severity. Clicking a card toggles that severity in the
 * editor's ProblemsViewEntity filters, through a saga and a change transaction.
 */
package fleet.frontend.code.daemon.ui

import noria.LocalNoriaContext
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.entity

import fleet.common.document.EditorEntity
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.GhostButton
import fleet.compose.theme.components.dimmedGhostButtonStyle
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.editor.autoImportWidgets
import fleet.frontend.editor.components.ProblemSeverity
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.frontend.editor.components.closeProblemsView
import fleet.frontend.icons.IconKeys
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.plugins.PluginScope

import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.impl.enterScope
import noria.impl.exitScope
import noria.memo
import noria.model.CommonTrigger
import noria.model.PopupDirection
import noria.model.PopupPlace
import noria.ui.withModifier
import noria.ui.components.PopupPosition
import noria.ui.components.iconPopupButton

// Runs body inside the Noria scope with the given id.
private inline fun <T> NoriaContext.scoped(scopeId: Int, body: () -> T): T {
  RTenterScope(this, scopeId)
  val result = body()
  RTexitScope(this)
  return result
}

/**
 * A composable lambda over RowScope, so an instance can be passed as a row's content; every input
 * is fixed when the instance is built.
 */
internal class ExpandedCardsRowContent(
  private val typeToCountList: List<Pair<ProblemSeverity, Int>>,
  private val pluginScope: PluginScope,
  private val editorEntity: EditorEntity,
  private val labelOffset: Dp,
  private val filters: Set<ProblemSeverity>?,
  private val reloading: Boolean,
  private val requestEditorFocus: () -> Unit,
) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(rowScope: RowScope) {
    with(LocalNoriaContext.current) {
      // Memoized inside scope 362; the widget shows only when both the local check and the
      // smart-mode visibility flag are true.
      val autoImportVisibility = scoped(362) { memo { showAutoImportWidget() && fleet.plugins.smartMode.frontend.impl.autoImportWidgetVisible() } }
      when {
        // Only the first registered auto-import widget is drawn, followed by a 6dp gap; if none is
        // registered, nothing is added.
        autoImportVisibility -> autoImportWidgets().firstOrNull()?.run {
          scoped(363) {
            autoImportWidget(editorEntity)
          }
          scoped(364) {
            Spacer(Modifier.width(6.dp))
          }
        }
      }
      // With a single severity in the list, its card counts as active whatever the filters hold.
      val singleType = typeToCountList.size == 1
      // Cards are drawn in reverse list order, so [Error, Warning] draws Warning first, then
      // Error.
      for ((type, count) in typeToCountList.reversed()) {
        // Keying the scope by severity ties each card's state to its type rather than to its
        // position in the loop.
        noriaState?.enterScope(type)
        scoped(365) {
          // A null or empty filter set makes every card active; with filters {Error}, the Error
          // card is active and the Warning card is not.
          val active = singleType || filters.isNullOrEmpty() || type in filters
          val onClick: () -> Unit = {
            requestEditorFocus()
            pluginScope.saga(editorEntity) {
              // Toggle the clicked severity in the current filters
              val problemsViewEntity = entity(ProblemsViewEntity.editorAttr, editorEntity)!!
              // Example: filters {Error}, clicking Warning gives {Error, Warning}; clicking Error
              // on {Error} gives {}, which makes every card active again.
              val nextFilters = problemsViewEntity.filters.toMutableSet().apply {
                if (contains(type)) remove(type) else add(type)
              }
              // The new set is written inside a change transaction, not assigned directly within
              // the saga.
              change {
                problemsViewEntity.filters = nextFilters
              }
            }
          }
          rowScope.ExpandedCard(labelOffset, type, active, count, reloading = reloading, onClick)
        }
        noriaState?.exitScope()
        scoped(366) {
          Spacer(Modifier.width(2.dp))
        }
      }
      scoped(367) {
        Spacer(Modifier.width(4.dp))
      }
      val configure = IconKeys.configure
      val style = scoped(368) { dimmedGhostButtonStyle() }
      // The settings popup opens below the button, shifted 40dp right and 3dp down, and grows from
      // right to left.
      val position = PopupPosition(
        placement = PopupPlace.Bottom,
        offset = DpOffset(x = 40.dp, y = 3.dp),
        direction = PopupDirection.RightToLeft)
      scoped(371) {
        iconPopupButton(
          configure,
          style = style,
          placement = position,
        ) {
          scoped(370) {
            // The menu entries are built from the single ProblemsViewSettingsEntity.
            Menu(scoped(369) { problemsViewSettingsList(ProblemsViewSettingsEntity.single()) })
          }
        }
      }
      scoped(372) {
        Spacer(Modifier.width(2.dp))
      }
      scoped(375) {
        withModifier(
          modifier = Modifier
            .pointerHoverIcon(PointerIcon.Hand)
            .tooltip("Close Problems", CommonTrigger.Cancel)
        ) {
          scoped(374) {
            GhostButton(
              ThemeKeys.closeIcon,
              style = scoped(373) { dimmedGhostButtonStyle() },
            ) {
              // Closing the problems view runs as an asynchronous change on the plugin scope, not
              // inline in the click handler.
              pluginScope.changeAsync { closeProblemsView(editorEntity) }
            }
          }
        }
      }
      scoped(376) {
        Spacer(Modifier.width(3.dp))
      }
    }
  }

}
