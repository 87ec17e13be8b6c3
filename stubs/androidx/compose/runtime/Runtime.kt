/* Stand-in for what the host's own Compose build adds to androidx.compose.runtime: its logger. */
package androidx.compose.runtime

import fleet.util.logging.KLogger

object RuntimeLogger {
  val logger: KLogger = KLogger("androidx.compose.runtime")
}

/** The flow's value as a state that [context]'s UI reads. */
@Composable
fun <T> kotlinx.coroutines.flow.StateFlow<T>.noriaCollectAsState(context: noria.NoriaContext, initial: T): State<T> = collectAsState(initial)
