/*
 * Shared-change action that updates or creates one user's shared daemon settings for a document.
 */
package fleet.frontend.code.daemon

import com.jetbrains.rhizomedb.exists

import fleet.common.document.DocumentEntity
import fleet.common.user.UserEntity
import fleet.kernel.SharedChangeScope
import fleet.protocol.code.daemon.DaemonApi

class SharedDaemonSettingsUpdate(
  private val document: DocumentEntity,
  private val currentUser: UserEntity,
  private val daemonSettings: DaemonApi.DaemonSettings,
) : (SharedChangeScope) -> Unit {

  override fun invoke(shared: SharedChangeScope) {
    // Skips the write when the document entity no longer exists, so a removed document gets no
    // settings record.
    if (document.exists()) {
      shared.updateOrCreateSharedDaemonSettings(document, currentUser, daemonSettings)
    }
  }
}
