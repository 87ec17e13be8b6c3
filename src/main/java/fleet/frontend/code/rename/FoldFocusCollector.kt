/*
 * For each delivered value, sets editor focus to the fold in a change transaction; the matches
 * flag is never read.
 */
package fleet.frontend.code.rename

import andel.lines.Fold

import fleet.kernel.change

import kotlinx.coroutines.CoroutineScope

internal class FoldFocusCollector(private val entity: RenameInputFoldEntity, private val fold: Fold) : suspend (CoroutineScope, Boolean) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, matches: Boolean) {
    change(SetEditorFocusToFold(entity, fold))
  }
}
