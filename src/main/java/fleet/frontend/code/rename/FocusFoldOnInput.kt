/*
 * Whenever the query yields true, meaning the entity still exists but editor focus is not on a
 * fold, focus is moved back onto this fold.
 */
package fleet.frontend.code.rename

import andel.lines.Fold

import fleet.kernel.rete.collect
import fleet.kernel.rete.filter
import fleet.kernel.rete.query

import kotlinx.coroutines.CoroutineScope

internal class FocusFoldOnInput(private val entity: RenameInputFoldEntity, private val fold: Fold) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    query(
      FoldedInputPredicate(entity)
    ).filter(
      FoldFilterIdentity
    ).collect(
      FoldFocusCollector(entity, fold)
    )
  }
}
