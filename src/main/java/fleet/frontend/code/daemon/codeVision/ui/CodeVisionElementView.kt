/*
 * The views of code-vision entries: each kind of entry data has a builder (registered as a
 * CodeVisionElementViewBuilderEntity) that makes its view for a document. The usages entry shows
 * how many usages the declaration has; a click finds them.
 */
package fleet.frontend.code.daemon.codeVision.ui

import andel.operation.captureOffset
import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.DocumentEntity
import fleet.common.document.asDocument
import fleet.frontend.actions.FleetDataKeys
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.common.settings.changeLocal
import fleet.protocol.code.daemon.DaemonApi
import fleet.util.text.pluralizeIf
import noria.NoriaContext
import noria.StateCell
import noria.model.ActionContext
import noria.model.CommonTrigger
import noria.model.components.editor.EditorDataKeys
import noria.model.performAction
import noria.set

/** The view of one code-vision entry; [render] gets where the entry stands: its id and index, and the offset. */
interface CodeVisionElementView {
  @Composable
  fun NoriaContext.render(locate: () -> Pair<Pair<Long, Int>, Long>)
}

fun interface CodeVisionElementViewBuilder<T : DaemonApi.CodeVisionElementData> {
  fun build(data: T, document: DocumentEntity): CodeVisionElementView?
}

/** The view of [data], made by the builder registered for its kind; null where none is. */
fun buildCodeVisionElement(data: DaemonApi.CodeVisionElementData, document: DocumentEntity): CodeVisionElementView? =
  CodeVisionElementViewBuilderEntity.all().firstOrNull { it.kClass == data::class }?.builder?.build(data, document)

/** Registers the builders of the entry kinds that the plugin shows. */
internal fun ContributionScope.codeVisionElementViewBuilders() {
  new(CodeVisionElementViewBuilderEntity) {
    it[CodeVisionElementViewBuilderEntity.KClassAttr] = DaemonApi.CodeVisionElementData.Usages::class
    it[CodeVisionElementViewBuilderEntity.BuilderAttr] = UsagesCodeVisionBuilder
  }
}

@Suppress("UNCHECKED_CAST")
private val UsagesCodeVisionBuilder = CodeVisionElementViewBuilder<DaemonApi.CodeVisionElementData.Usages> { data, _ ->
  UsagesCodeVisionElementView(data.count)
} as CodeVisionElementViewBuilder<DaemonApi.CodeVisionElementData>

/** "N usages"; a click finds the usages of the declaration at the offset. */
internal class UsagesCodeVisionElementView(private val count: Int) : CodeVisionElementViewBase() {
  override val textPresentation: String get() = "$count ${"usage".pluralizeIf(count != 1)}"

  override fun onClick(actionContext: ActionContext, offset: Long) {
    val editor = actionContext[FleetDataKeys.editorEntity] ?: return
    actionContext.put(EditorDataKeys.targetOffset, editor.document.asDocument().captureOffset(offset)).performAction(CommonTrigger.FindUsages)
  }
}

/** Turns code vision off locally and closes the menu. */
internal class DisableCodeVisionAction(private val pluginScope: PluginScope, private val showState: StateCell<Boolean>) : (ActionContext) -> Unit {
  override fun invoke(actionContext: ActionContext) {
    pluginScope.saga {
      changeLocal(CodeVisionInterlineSettings.showCodeVision, false)
      showState.set(false)
    }
  }
}
