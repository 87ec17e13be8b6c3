/*
 * Exposes an untyped source flow as a Flow<Place>: each collect subscribes to the source through a
 * new RunQuickFixActionsMapCollector that rebases every place.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.Change
import fleet.protocol.code.navigation.Place
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RunQuickFixActionsMappedFlow(
             private val thisUnsafeTransform: Flow<Any?>,
             private val dbVersionsBeforeAndAfterDiff: ArrayList<Pair<DBAndVersion, Change?>>,
) : Flow<Place> {

    override suspend fun collect(collector: FlowCollector<Place>) {
        // The same list instance is handed to each collector, so changes to it affect the rebasing
        // of later emissions.
        this@RunQuickFixActionsMappedFlow.thisUnsafeTransform.collect(RunQuickFixActionsMapCollector(collector, this@RunQuickFixActionsMappedFlow.dbVersionsBeforeAndAfterDiff))
    }

}
