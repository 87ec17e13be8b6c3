/*
 * Shows the problems view in a column with a fade-and-slide animation whose target follows whether
 * the entity exists and is not closing. A block passed to mouseBlocker updates the editor's
 * analysis-options flag and either toggles the view or starts hiding it. Once a hide animation
 * settles, the entity is removed through the plugin scope.
 */
package fleet.frontend.code.daemon.ui

import noria.LocalNoriaContext
import androidx.compose.runtime.Composable
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.frontend.ui.editor.ProblemsViewParams
import fleet.kernel.plugins.PluginScope

import noria.ui.components.mouseBlocker

@Composable internal fun ColumnScope.ProblemsViewColumnContent(
    problemsViewEntity: ProblemsViewEntity?,
    analysisStatusToDisplay: AnalysisStatus,
    editor: EditorEntity,
    parameters: ProblemsViewParams,
    pluginScope: PluginScope,
) {
    val visible = problemsViewEntity != null && !problemsViewEntity.closing
    // The state is remembered once so the animation keeps its progress across recompositions. Only
    // the target is reassigned, so a closing flag turning true starts the exit.
    val visibleState = remember { MutableTransitionState(visible) }.apply { targetState = visible }
    // This is set while a transition runs, so the cleanup below happens once per finished
    // animation and not on every idle recomposition.
    var animatedState: Boolean by remember { mutableStateOf(false) }
    LocalNoriaContext.current.mouseBlocker {
        // While analysis runs, the options flag is true whenever the view is shown or still
        // appearing.
        if (analysisStatusToDisplay == AnalysisStatus.Running) {
            editor.updateTyped(
                ProblemsViewEntity.showAnalysisOptions(
                    (visibleState.currentState || visibleState.targetState)
                )
            )
        } else {
            editor.updateTyped(ProblemsViewEntity.showAnalysisOptions(false))
            // The view is fully hidden, so this requests the opposite of the current show
            // parameter.
            if (visibleState.currentState.not() && visibleState.targetState.not()) {
                showProblems(editor = editor, show = parameters.show.not())
            } else if (parameters.show.not()) {
                // The view is shown or moving, so a false show parameter starts the exit
                // animation.
                visibleState.targetState = false
            }
        }
    }
    // Because it is keyed on Unit, the last-opened save runs once on entering composition, and
    // nothing is undone on dispose.
    DisposableEffect(Unit) {
        editor.updateTyped(ProblemsViewEntity.saveLastOpened())
        onDispose {
        }
    }
    if (visibleState.isIdle) {
        // The animation has settled after running; a hidden view can now be dropped.
        if (animatedState) SideEffect {
            if (!visibleState.currentState && problemsViewEntity != null) {
                pluginScope.removeProblemsView(problemsViewEntity)
            }
            animatedState = false
        }
    } else {
        SideEffect { animatedState = true }
    }
    // Both slide offsets equal the content's full height, so the view enters from the bottom edge
    // and leaves toward it.
    AnimatedVisibility(
        visibleState = visibleState,
        enter = (fadeIn() + slideInVertically(initialOffsetY = { it })),
        exit = (fadeOut() + slideOutVertically(targetOffsetY = { it }))
    ) {
        if (problemsViewEntity != null) {
            ProblemsView(problemsViewEntity = problemsViewEntity, editor = editor, visibilityParams = parameters)
        }
    }
}
