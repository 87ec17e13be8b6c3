/*
 * Logs, at warn level, the internal state that each daemon provider reports for the current
 * editor's document, with one message per provider.
 */
package fleet.frontend.code.daemon

import fleet.common.services.documentServices
import fleet.common.topology.getFullPresentableName
import fleet.frontend.actions.getEditorEntity
import fleet.protocol.code.daemon.DaemonApi

import kotlinx.coroutines.CoroutineScope

import noria.model.ActionContext

class DumpDaemonStates(private val actionContext: ActionContext) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Throws if the action context has no editor entity, and then nothing is logged.
    val editor = actionContext.getEditorEntity()!!
    val document = editor.document
    val daemonProviders = documentServices(DaemonApi, document)
    daemonProviders.forEach {
      val daemonState = it.api.internalDumpState(document.uid)
      // The guard only skips building the log message when warn logging is off; the state is still
      // fetched from every provider.
      if (logger.isWarnEnabled) {
        logger.warn("Daemon Dump for ${it.provider.getFullPresentableName()}:\n$daemonState")
      }
    }
  }
}
