/*
 * Maps a chosen symbol item to a file view location for navigation, adding a caret on the goto
 * result's line when the result has one.
 */
package fleet.frontend.code.symbols

import fleet.frontend.navigation.NavigationCaretPosition
import fleet.frontend.navigation.fileViewId
import fleet.frontend.navigation.toFileViewLocation
import fleet.navigation.common.api.ViewLocation
import noria.ClosureContext

internal class SymbolLocationProvider(private val result: GotoSymbolResult) :
  suspend (ClosureContext, SymbolItem) -> ViewLocation<*>? {
  /**
   * The same line from the result applies to every item passed in, not to each item's own
   * position.
   */
  override suspend fun invoke(context: ClosureContext, item: SymbolItem): ViewLocation<*>? {
    // Result lines are 1-based, caret positions are 0-based
    val caretPositions = result.line?.let { listOf(NavigationCaretPosition.LineColumn(it - 1)) }
    // An item whose location cannot convert to a file view location gets null, so it has no
    // navigation target.
    val fileViewLocation = item.location.toFileViewLocation()
                             ?: return null
    return when {
      caretPositions != null -> ViewLocation(fileViewId, fileViewLocation.copy(caretPosition = caretPositions))
      else -> ViewLocation(fileViewId, fileViewLocation)
    }
  }
}
