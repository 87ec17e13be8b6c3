/*
 * Suspending helper that takes an editor and range pair, ignores the range, and records a
 * shared-editor change for the editor.
 */
package fleet.frontend.code.daemon

import andel.text.TextRange

import fleet.common.document.EditorEntity
import fleet.kernel.change

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.changeEditorShared(pair: Pair<EditorEntity, TextRange>) {
  val (editor, _) = pair
  change(SharedEditorChange(editor))
}
