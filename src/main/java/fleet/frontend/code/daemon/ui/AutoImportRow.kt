/*
 * Renders a row that draws an optional auto-import widget ahead of caller-supplied content. Both
 * go into the Noria context read from LocalNoriaContext. The widget gets padding of 6dp at start
 * and top, 2dp at end and none at bottom.
 */
package fleet.frontend.code.daemon.ui

import noria.LocalNoriaContext
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.common.document.EditorEntity
import fleet.frontend.editor.AutoImportWidget

import noria.NoriaContext
import noria.ui.withModifier

private class AutoImportRow(
    private val autoImport: AutoImportWidget?,
    private val builder: NoriaContext.() -> Unit,
    private val editorEntity: EditorEntity,
) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(row: RowScope) {
    // The row scope is rendered through as a Noria context.
    if (autoImport != null) {
      with(autoImport) {
        (LocalNoriaContext.current).withModifier(Modifier.padding(start = 6.dp, top = 6.dp, end = 2.dp, bottom = 0.dp)) {
          render(editorEntity)
        }
      }
    }

    // Runs after the widget so the builder's content follows it, and runs even when no widget is
    // given.
    builder(LocalNoriaContext.current)
  }
}
