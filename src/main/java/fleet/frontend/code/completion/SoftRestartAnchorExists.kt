/*
 * Predicate that reports whether the anchor entity of a soft-restart request still exists.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.exists

internal class SoftRestartAnchorExists(private val request: SoftRestartRequest) : () -> Boolean {
  override fun invoke(): Boolean = request.anchor.exists()
}
