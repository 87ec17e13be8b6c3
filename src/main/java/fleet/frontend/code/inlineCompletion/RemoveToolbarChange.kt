/*
 * A change that deletes the inline completion toolbar, and does nothing if the toolbar is already
 * gone.
 */
package fleet.frontend.code.inlineCompletion

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.takeIfExists

internal class RemoveToolbarChange(private val toolbar: InlineCompletionToolbarEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    toolbar.takeIfExists()?.let { changeScope.delete(it) }
  }
}
