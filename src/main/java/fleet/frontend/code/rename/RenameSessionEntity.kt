/*
 * Declares an interface whose companion object holds an internal logger created for that
 * interface's class.
 */
package fleet.frontend.code.rename

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

interface RenameSessionEntity {

  companion object {
    internal val logger: KLogger = KLoggers.logger(RenameSessionEntity::class)
  }
}
