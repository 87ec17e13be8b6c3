/*
 * Shows the toolbar introduction for a completion when the global storage check allows it. Inside
 * durable, it applies the change and then increments the stored show count.
 */
package fleet.frontend.code.inlineCompletion

import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageScope
import fleet.kernel.change
import fleet.rpc.client.durable

internal suspend fun introduceToolbarWorker(completionEntity: InlineCompletionEntity): Unit {
  val localStorage: LocalStorageScope = LocalStorage.fromContext().global
  durable {
    if (shouldIntroduceToolbar(localStorage)) {
      change {
        toolbarIntroductionChange(completionEntity)
      }
      // The count is raised only after the introduction change has run.
      incrementToolbarShowCount(localStorage)
    }
  }
}
