package fleet.frontend.code.inlineCompletion

import fleet.dock.api.LocalStorage
import fleet.kernel.change
import fleet.rpc.client.durable

internal suspend fun introduceToolbarWorker(completionEntity: InlineCompletionEntity): Unit {
  val localStorage: LocalStorage = LocalStorage.fromContext().global
  durable {
    if (shouldIntroduceToolbar(localStorage)) {
      change {
        toolbarIntroductionChange(completionEntity)
      }
      localStorage.incrementToolbarShowCount()
    }
  }
}
