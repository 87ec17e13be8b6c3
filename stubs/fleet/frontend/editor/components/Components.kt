/* Stand-in for the host's editor popups (fleet.frontend.editor.components): a popup entity drawn in its frame, or made an editor popup; closing all of an editor's popups. */
package fleet.frontend.editor.components

import andel.editor.DocumentComponent
import andel.lines.Fold
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RetractableEntity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.get
import fleet.frontend.LocalPluginScope
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.layout
import fleet.kernel.plugins.PluginScope
import kotlinx.serialization.builtins.serializer
import noria.NoriaContext
import noria.model.PopupFocusPolicy
import noria.model.PopupPlace
import noria.model.components.editor.EditorPopup
/**
 * Draws this popup's [content] as the editor shows it at its anchor; [place] (above or below the
 * anchor) and [focusPolicy] only matter beside a drawn editor, which the shell's render has not.
 */
@Composable
fun <E : EditorPopupEntity> E.toEditorPopup(scope: NoriaContext, place: PopupPlace, focusPolicy: PopupFocusPolicy, content: @Composable NoriaContext.(E) -> Unit) {
  Box(Modifier.padding(4.dp)) { scope.content(this@toEditorPopup) }
}

/** An input fold of an editor's layout, by its [foldId]; deleting the entity unfolds it. */
interface EditorInputFoldEntity : EditorComponentEntity<DocumentComponent>, RetractableEntity {
  val foldId: Long get() = this[foldIdAttr]

  override fun onRetract(): RetractableEntity.Callback? {
    val layout = editor.layout ?: return null
    val id = foldId
    return RetractableEntity.Callback { if (layout.exists()) layout.removeFolds(this, listOf(id)) }
  }

  companion object : Mixin<EditorInputFoldEntity>(EditorInputFoldEntity::class, EditorComponentEntity) {
    val foldIdAttr = requiredValue("foldId", Long.serializer())
  }
}

/** A fold whose input is kept in an entity. */
interface EntityBasedInputFold : Fold {
  val entity: Entity
}

/**
 * The popup that shows this entity with [content], its composables seeing [scope] as their
 * plugin's scope: [place] (or [placeAbove], [buttonPlace]) only matter beside a drawn editor, which
 * the shell's render has not: there only its content shows.
 */
fun <E : EditorPopupEntity> E.toEditorPopup(
  scope: PluginScope,
  focusPolicy: PopupFocusPolicy,
  place: PopupPlace = PopupPlace.Bottom,
  placeAbove: ((androidx.compose.ui.unit.DpOffset, androidx.compose.ui.unit.DpSize) -> androidx.compose.ui.unit.DpOffset)? = null,
  buttonPlace: PopupPlace? = null,
  content: @Composable NoriaContext.(E) -> Unit,
): EditorPopup {
  val entity = this
  return EditorPopup(focusPolicy, place, placeAbove) {
    CompositionLocalProvider(LocalPluginScope provides scope) { Box(Modifier.padding(4.dp)) { content(entity) } }
  }
}

/** Closes every popup of [editor]. */
fun ChangeScope.closeAllPopups(editor: fleet.common.document.EditorEntity) {
  EditorPopupEntity.all().filter { it.editor == editor }.forEach { it.close(this) }
}

@JvmName("closeAllPopupsIn")
fun closeAllPopups(changeScope: ChangeScope, editor: fleet.common.document.EditorEntity) = changeScope.closeAllPopups(editor)

/** Closes every popup of [editor] but those that [except] keeps. */
fun ChangeScope.closeAllPopupsExcept(editor: fleet.common.document.EditorEntity, except: (EditorPopupEntity) -> Boolean) {
  EditorPopupEntity.all().filter { it.editor == editor && !except(it) }.forEach { it.close(this) }
}

private val editorNotificationCategory = fleet.frontend.notifications.NotificationCategory(
  fleet.frontend.notifications.NotificationCategoryId("editor"), "Editor")

/** A short message that the editor shows at [offset], with an optional [title]. */
fun ChangeScope.showEditorNotification(editor: fleet.common.document.EditorEntity, offset: Long, title: String?, message: String) {
  fleet.frontend.notifications.showNotification(editorNotificationCategory, title ?: "", fleet.frontend.notifications.NotificationIcon.info, message)
}
