/* Stand-in for the host editor UI's problems-view slot (fleet.frontend.ui.editor): the renderer that a plugin registers to draw the problems view beside each editor, what it is handed, and the view's width. */
package fleet.frontend.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.document.EditorEntity
import noria.NoriaContext

/** What the host hands the problems view of [editorEntity]: how to give the editor the focus back, and whether the view is to be shown. */
class ProblemsViewParams(val editorEntity: EditorEntity, val requestEditorFocus: () -> Unit, val show: Boolean = true)

/** Draws the problems view of an editor. */
interface ProblemsViewRenderer {
  @Composable
  fun NoriaContext.render(parameters: ProblemsViewParams)
}

/** The registered problems-view renderer; the host calls it for each editor. */
data class ProblemsViewRendererEntity(override val eid: EID) : Entity {
  val renderer: ProblemsViewRenderer by rendererAttr

  companion object : EntityType<ProblemsViewRendererEntity>(ProblemsViewRendererEntity::class, ::ProblemsViewRendererEntity) {
    val rendererAttr = requiredTransient<ProblemsViewRenderer>("renderer")
  }
}

/** The width that the problems view takes beside the editor. */
val problemsViewWidth: Dp = 360.dp
