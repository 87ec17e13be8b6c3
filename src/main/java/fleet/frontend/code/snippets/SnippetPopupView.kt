/*
 * Renders a snippet picker inside an editor popup and wires keyboard actions to it.
 * snippetsPopupView registers the renderer for SnippetPopupEntity, and snippetsPopup builds a list
 * model from the entity's snippets. Choosing an item launches insertSnippet in the plugin scope.
 * The list sits inside a resizable, focused panel whose context carries an insert action on Tab
 * and a cancel action. The cancel action closes the entity inside a change block.
 * registerSnippetPopupActionIds reports every SnippetPopupActionIds entry.
 */
package fleet.frontend.code.snippets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.exists

import fleet.compose.theme.components.Thickness
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.ui.largeShadow
import fleet.compose.theme.theme
import fleet.frontend.editorPopupRenderer
import fleet.frontend.localPluginScope
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.reportedActions
import fleet.frontend.ui.db.globalResizable
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope

import kotlinx.coroutines.launch

import noria.NoriaContext
import noria.model.CommonTrigger
import noria.model.buildAction
import noria.model.components.editor.EditorDataKeys
import noria.ui.components.list.ListModel
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.list.defaultListState
import noria.ui.components.list.listCursor
import noria.ui.components.list.listModel
import noria.ui.components.list.listView
import noria.ui.core.contextActions

fun ContributionScope.snippetsPopupView() {
  editorPopupRenderer(SnippetPopupEntity, snippetPopupEditorRenderer())
}

@Composable
internal fun NoriaContext.snippetsPopup(popoverEntity: SnippetPopupEntity) {

  // Copies the entity's snippets into a list on each composition; rows are keyed by each snippet's
  // own key.
  val snippetsList = popoverEntity.snippets.toList()
  // Captured once so the select callback and the insert action both launch their work in the
  // plugin's coroutine scope.
  val pluginScope = getCurrent(localPluginScope)

  val listModel = listModel(
    items = snippetsList,
    key = { it.snippet.key },
    listState = defaultListState(),
    listViewOptions = ListViewOptions(false, true, listItemSpacing = defaultListItemSpacing()),
    onSelect = { snippet ->
      pluginScope.launch {
        insertSnippet(snippet)
      }
    },
    renderer = { snippet, opts -> snippetListModelCell(snippet, opts) },
  )

  // The panel starts at 460 by 200 dp, and both actions are attached to its context, so they apply
  // while the focused list below is active.
  globalResizable(
    "completionListView",
    size = DpSize(460.dp, 200.dp),
    modifier = Modifier.contextActions(
      snippetSelectedAction(listModel, pluginScope),
      cancelSnippetPopupAction(popoverEntity, pluginScope)
    )
  ) {
    Column(
      modifier = Modifier.fillMaxWidth().fillMaxHeight(),
      autoScroll = true,
    ) {
      listView(
        listModel = listModel,
        modifier = modifier(),
        requestFocus = true,
      )
    }
  }
}

/**
 * Border and shadow round only the bottom corners, by 4 dp each.
 */
@Composable
private fun NoriaContext.modifier() = Modifier
  .border(
    thickness = Thickness.regular,
    color = theme.get(ThemeKeys.border),
    shape = RoundedCornerShape(bottomStart = 4.dp, bottomEnd = 4.dp)
  )
  .largeShadow(RoundedCornerShape(bottomStart = 4.dp, bottomEnd = 4.dp))
  .background(theme.get(ThemeKeys.popupBackground))

private fun snippetSelectedAction(
  listModel: ListModel<SnippetWithPrefix>,
  pluginScope: PluginScope,
) = buildAction(SnippetPopupActionIds.InsertSelected.id, "Insert Selected Snippet") {
  shortcut(CommonTrigger.Tab)
  // Makes the action available only when an editor popup is present in the context.
  required(EditorDataKeys.editorPopup)

  // Declares the last editor entity as required; its value is read only inside the callback.
  val editorEntity = required(FleetDataKeys.lastEditorEntity)
  callback {
    val selectedItem = listModel.listCursor()?.item
    // The cursor item is the current selection; Tab inserts it only when one exists.
    if (selectedItem != null) {
      insertSelectedSnippet(getValue(editorEntity), selectedItem, pluginScope)
    }
    else {
      // nothing selected: let the keystroke reach the editor
      propagate()
    }
  }
}

private fun cancelSnippetPopupAction(popoverEntity: SnippetPopupEntity, pluginScope: PluginScope) =
  buildAction(SnippetPopupActionIds.Cancel.id, "Cancel Snippet Selection") {
    required(EditorDataKeys.editorPopup)
    shortcut(CommonTrigger.Cancel)
    // Backspacing a character or a word also dismisses the popup, as Cancel does.
    shortcut(CommonTrigger.DeleteBackward)
    shortcut(CommonTrigger.DeleteWordBackward)
    callback {
      coroutineScope.launch {
        change {
          // The exists check skips closing when the entity is already gone by the time the
          // launched change runs.
          if (popoverEntity.exists()) popoverEntity.close(this)
        }
      }
    }
  }

fun ContributionScope.registerSnippetPopupActionIds() {
  reportedActions { SnippetPopupActionIds.entries }
}
