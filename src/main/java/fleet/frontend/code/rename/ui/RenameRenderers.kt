/*
 * The shapes of the rename UI's renderers, and what Enter and Escape do in the rename input: they
 * confirm or cancel the session.
 */
package fleet.frontend.code.rename.ui

import androidx.compose.runtime.Composable
import fleet.frontend.code.rename.RenameInputFoldEntity
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext

/** Draws a fold. */
internal interface FoldRender<F> {
  context(_: NoriaContext)
  @Composable
  operator fun invoke(fold: F)
}

/** Draws [value] with the editor's data. */
internal interface Renderer<T, M> {
  context(_: NoriaContext)
  @Composable
  operator fun invoke(value: T, map: M)
}

/** Enter: confirms the session. */
internal fun confirmRenameOnEnter(foldEntity: RenameInputFoldEntity, pluginScope: PluginScope): () -> Unit = {
  pluginScope.changeAsync(ConfirmRenameSession(foldEntity.session, foldEntity))
}

/** Escape: cancels the session. */
internal fun cancelRenameOnEscape(foldEntity: RenameInputFoldEntity, pluginScope: PluginScope): () -> Unit = {
  pluginScope.changeAsync(CancelRenameSession(foldEntity.session))
}
