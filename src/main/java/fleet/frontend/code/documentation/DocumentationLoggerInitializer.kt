/*
 * Builds the logger for this package, named after DocumentationPopupEntity; each
 * documentationLogger call goes through KLoggers.logger again.
 */
package fleet.frontend.code.documentation

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object DocumentationLoggerInitializer : () -> KLogger {
  override fun invoke(): KLogger =
    KLoggers.logger(DocumentationPopupEntity::class)
}

internal fun documentationLogger(): KLogger = DocumentationLoggerInitializer()
