/*
 * Chooses what the fixes area of a problem shows. Fixes count as loaded only when fixesProblemId
 * equals this problem's id and allFixes is non-null. In that case an empty list shows a half-alpha
 * "No fixes available" label, and a non-empty list shows QuickFixesButton. Otherwise a Delayed
 * wrapper shows the loading content.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import fleet.common.document.EditorEntity
import fleet.compose.theme.components.Delayed
import fleet.compose.theme.components.UiText
import fleet.compose.theme.graphics.applyAlpha
import fleet.frontend.editor.components.ProblemSeverity
import fleet.frontend.editor.components.ProblemsViewEntity
import noria.NoriaContext
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal class ProblemFixesContent(private val fixesProblemId: Long, private val problem: ProblemData, private val allFixes: List<DaemonFix>?, private val textColor: Color, private val editorEntity: EditorEntity, private val entity: ProblemsViewEntity, private val applyingPrimaryFixShortcut: MutableState<Boolean>, private val severity: ProblemSeverity) : @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(context: NoriaContext) {
    // A non-null list whose fixesProblemId differs from problem.id falls through to the loading
    // branch, as does a null list.
    if ((fixesProblemId == problem.id) && (allFixes != null)) {
      if (allFixes.isEmpty()) {
        RTenterScope(context, 516)
        context.UiText("No fixes available", textColor.applyAlpha(0.50F))
        RTexitScope(context)
      } else {
        RTenterScope(context, 517)
        context.QuickFixesButton(allFixes, editorEntity, problem, entity, applyingPrimaryFixShortcut, severity)
        RTexitScope(context)
      }
    } else {
      RTenterScope(context, 515)
      val placeholder: @Composable (NoriaContext) -> Unit = RTclosure(emptyArray<Any?>()) { DelayedPlaceholderText(it) }
      // Delayed gets DelayedPlaceholderText as placeholder and LoadingFixesContent, with the same
      // text color, as content. The placeholder closure captures nothing, so its RTclosure array
      // is empty.
      context.Delayed(placeholder = placeholder, content = RTclosure(arrayOf<Any?>(textColor)) { LoadingFixesContent(textColor)(it) })
      RTexitScope(context)
    }
  }
}
