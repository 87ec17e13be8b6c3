/* Stand-in for what the host's own Compose build adds to androidx.compose.runtime: its logger. */
package androidx.compose.runtime

import fleet.util.logging.KLogger

object RuntimeLogger {
  val logger: KLogger = KLogger("androidx.compose.runtime")
}
