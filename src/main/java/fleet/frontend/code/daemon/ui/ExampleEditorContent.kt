/*
 * Composable content for a box that shows an example editor. The BoxScope receiver is cast to
 * NoriaContext, and the given EditorData and EditorModel are drawn with 6 dp padding inside one
 * runtime scope that is opened before the Editor call and closed after it.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.model.components.editor.EditorModel
import noria.ui.components.editor.Editor
import noria.ui.components.editor.EditorData

internal class ExampleEditorContent(private val data: EditorData, private val model: EditorModel) : @Composable (BoxScope) -> Unit {
  @Composable override fun invoke(boxScope: BoxScope) {
    val context = boxScope as NoriaContext
    RTenterScope(context, 299)
    context.Editor(data, model, Modifier.padding(6.dp))
    RTexitScope(context)
  }
}
