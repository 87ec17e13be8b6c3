/*
 * Records, as epoch milliseconds in a shared atomic, when the last completion item arrived; the
 * change scope itself goes unused.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.ChangeScope

import fleet.multiplatform.shims.AtomicRef

import kotlinx.datetime.Clock

internal class LastItemAppearedChange(
  val lastItemAppearedStamp: AtomicRef<Long>,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    lastItemAppearedStamp.set(Clock.System.now().toEpochMilliseconds())
  }
}
