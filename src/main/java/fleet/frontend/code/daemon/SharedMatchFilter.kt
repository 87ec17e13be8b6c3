/*
 * Predicate over rete matches that keeps only matches whose document is shared.
 */
package fleet.frontend.code.daemon

import fleet.common.document.DocumentEntity
import fleet.kernel.isShared
import fleet.kernel.rete.Match

internal object SharedMatchFilter : (Match<DocumentEntity>) -> Boolean {
  override fun invoke(match: Match<DocumentEntity>): Boolean {
    return match.value.isShared
  }
}
