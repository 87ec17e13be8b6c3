/*
 * Casts each value from the source flow to a Place, rebases its location across the recorded
 * database versions and changes, and emits a copy to the wrapped collector.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.Change
import fleet.protocol.code.navigation.Place
import kotlinx.coroutines.flow.FlowCollector

internal class RunQuickFixActionsMapCollector(
             private val thisUnsafeFlow: FlowCollector<Place>,
             private val dbVersionsBeforeAndAfterDiff: ArrayList<Pair<DBAndVersion, Change?>>,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        // A value that is not a Place throws ClassCastException here and ends collection.
        val place = value as Place
        val rebasedLocation = rebaseLocation(place.location, dbVersionsBeforeAndAfterDiff)
        thisUnsafeFlow.emit(place.copy(rebasedLocation))
    }

}
