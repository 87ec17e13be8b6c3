/*
 * Stand-in for the host's places view (fleet.frontend.ui.places): it shows one collection of
 * places (navigation results) with its search scope; the shell prints it (`show`), draws it
 * (`render`), moves and chooses its rows (`key`), and `press` on a scope button changes the scope.
 */
package fleet.frontend.ui.places

import andel.text.textLineAtOffset
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.entity
import fleet.api.LocationInFile
import fleet.common.document.DocumentEntity
import fleet.common.places.PlaceCollectionEntity
import fleet.common.places.SearchScope
import fleet.protocol.code.navigation.Place
import noria.model.ActionId
import noria.model.DataKey

object PlacesActionId {
  val changeSearchScope: ActionId = ActionId("places/change-search-scope")
}

/** What the places view adds to an action's context. */
object PlacesInteractiveDataKeys {
  val placesEntity: DataKey<PlaceCollectionEntity> = DataKey("placesEntity")
  val desiredSearchScope: DataKey<SearchScope> = DataKey("desiredSearchScope")
}

/** The places view showing [places]; [codeVisionId] is the code vision it was opened from. */
class PlacesView(val places: PlaceCollectionEntity, val codeVisionId: Pair<Long, Int>?, val cutOff: Boolean = false) {
  var selected: Int = 0

  /** The collection's title, scope and places, the selected one marked. */
  fun describe(): String = buildString {
    append("places: ${places.name}")
    places.searchScope?.let { scope -> append(" [scope: ${scope.name}; scopes: ${places.searchScopes.joinToString { it.name }}]") }
    if (cutOff) append(" (cut off)")
    codeVisionId?.let { append(" (from code vision ${it.first}:${it.second})") }
    places.places.forEachIndexed { i, place -> append(if (i == selected) "\n  > " else "\n    ").append(place.describe()) }
  }
}

object PlacesViews {
  @Volatile var shown: PlacesView? = null
  /** Whether the places view has the keyboard focus. */
  @Volatile var focused: Boolean = false

  fun show(places: PlaceCollectionEntity, codeVisionId: Pair<Long, Int>?, cutOff: Boolean = false) {
    shown = PlacesView(places, codeVisionId, cutOff)
    focused = true
  }
}

/** FILE:LINE:COL (from 1) of the place, and its text. */
fun Place.describe(): String {
  val location = location as? LocationInFile ?: return text
  val name = location.file.path.substringAfterLast('/')
  val document = entity(DocumentEntity.UidAttr, location.file.path) as DocumentEntity? ?: return "$name $text"
  val offset = location.range.start.toInt().coerceAtMost(document.text.charCount)
  val line = document.text.view().textLineAtOffset(offset)
  return "$name:${line.lineNumber + 1}:${offset - line.fromChar + 1} $text"
}

/** The view: its title, a row of scope buttons (120 by 24 each) and the places (20 high each). */
@Composable
fun PlacesViewContent(view: PlacesView, onScope: (SearchScope) -> Unit, onPlace: (Int) -> Unit) {
  Column(Modifier.width(600.dp).border(1.dp, Color.Gray)) {
    BasicText(view.places.name, Modifier.height(24.dp).padding(4.dp))
    Row(Modifier.height(24.dp)) {
      for (scope in view.places.searchScopes) {
        val current = scope == view.places.searchScope
        Box(Modifier.width(120.dp).height(24.dp).border(1.dp, Color.Gray)
              .background(if (current) Color(0xFFD0E0FF) else Color.White).clickable { onScope(scope) }) {
          BasicText(scope.name, Modifier.padding(4.dp))
        }
      }
    }
    view.places.places.forEachIndexed { i, place ->
      Box(Modifier.fillMaxWidth().height(20.dp).background(if (i == view.selected) Color(0xFFD0E0FF) else Color.White)
            .clickable { onPlace(i) }) {
        BasicText(place.describe(), Modifier.padding(horizontal = 4.dp))
      }
    }
  }
}
