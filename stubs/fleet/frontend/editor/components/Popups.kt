/*
 * Stand-in for the host's editor popups (fleet.frontend.editor.components): a popup is an editor
 * component anchored at an offset; the renderer registered for its type draws it (the shell's
 * `render`), and the shell's `show` lists it.
 */
package fleet.frontend.editor.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpOffset
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.get
import fleet.common.document.AnchorEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.kernel.plugins.ContributionScope
import noria.NoriaContext

interface EditorPopupEntity : EditorComponentEntity<andel.editor.DocumentComponent> {
  val anchor: AnchorEntity get() = this[anchorAttr]
  /** Where on the screen the popup was asked for (a pointer's place), or zero. */
  val point: DpOffset get() = this[pointAttr] ?: DpOffset.Zero
  /** The kind of popup, where a type names one. */
  val popupKey: String? get() = null

  /** Closes the popup: its entity (and its anchor) go. */
  fun close(changeScope: ChangeScope) {
    with(changeScope) { delete() }
  }

  companion object : Mixin<EditorPopupEntity>(EditorPopupEntity::class, EditorComponentEntity) {
    val anchorAttr = requiredRef<AnchorEntity>("anchor", RefFlags.CASCADE_DELETE)
    @get:JvmName("anchorAttrAlias") val AnchorAttr get() = anchorAttr
    val pointAttr = optionalTransient<DpOffset>("point")
    @get:JvmName("pointAttrAlias") val PointAttr get() = pointAttr
  }
}

/**
 * Draws the entities of one type; [focusPolicy] says whether a popup of it takes the focus, where its
 * renderer says so before it draws (the focus policy of the [noria.model.components.editor.EditorPopup] it makes).
 */
class EntityRenderer<E : Entity>(
  val type: EntityType<E>,
  val render: @Composable NoriaContext.(E) -> Unit,
  val focusPolicy: ((E) -> noria.model.PopupFocusPolicy)? = null,
)

/**
 * The focus policies that the popups drawn by a composable said as they drew (through [toEditorPopup]); one
 * that says none takes the focus and closes when it loses it.
 */
object DrawnPopupFocus {
  val policies: MutableMap<Entity, noria.model.PopupFocusPolicy> = java.util.concurrent.ConcurrentHashMap()
}

fun <E : Entity> ContributionScope.editorPopupRenderer(type: EntityType<E>, render: @Composable NoriaContext.(E) -> Unit) {
  contribute("renderer", type.kClass.simpleName ?: "", EntityRenderer(type, render))
}
