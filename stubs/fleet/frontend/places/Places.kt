/*
 * Stand-in for the host's showing of places (fleet.frontend.places): runs a search at an editor's
 * offset; one result (other than usages) is navigated to, several go to the places view, none is
 * told in a notification.
 */
package fleet.frontend.places

import andel.operation.CapturedOffset
import fleet.common.document.EditorEntity
import fleet.common.document.SourcePosition
import fleet.common.document.asDocument
import fleet.common.places.PlaceCollectionEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.fileViewId
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.toFileViewLocation
import fleet.frontend.notifications.NotificationCategory
import fleet.frontend.notifications.NotificationCategoryId
import fleet.frontend.notifications.NotificationIcon
import fleet.frontend.notifications.showNotification
import fleet.frontend.ui.places.PlacesViews
import fleet.kernel.plugins.PluginScope
import fleet.navigation.common.api.ViewLocation
import fleet.protocol.code.navigation.Place
import kotlinx.coroutines.launch

val navigationNotificationCategory = NotificationCategory(NotificationCategoryId("navigation"), "Navigation")

/** Searches at [offset] of [editor] with [searchFor], in the plugin's scope, and shows what it found. */
suspend fun PluginScope.showPlaces(
  editor: EditorEntity,
  offset: CapturedOffset,
  codeVisionId: Pair<Long, Int>? = null,
  findUsages: Boolean = false,
  searchFor: suspend (SourcePosition) -> PlaceCollectionEntity?,
) {
  launch {
    val document = editor.document
    val places = searchFor(SourcePosition(document, offset.rebase(document.asDocument())))
    when {
      places == null || places.places.isEmpty() ->
        showNotification(navigationNotificationCategory, places?.name ?: "Navigation", NotificationIcon.info, "Nothing found")
      places.places.size == 1 && !findUsages -> openPlace(places.places.single())
      else -> PlacesViews.show(places, codeVisionId)
    }
  }.join()
}

@JvmName("showPlacesIn")
suspend fun showPlaces(
  pluginScope: PluginScope,
  editor: EditorEntity,
  offset: CapturedOffset,
  codeVisionId: Pair<Long, Int>? = null,
  findUsages: Boolean = false,
  searchFor: suspend (SourcePosition) -> PlaceCollectionEntity?,
) = pluginScope.showPlaces(editor, offset, codeVisionId, findUsages, searchFor)

/** Opens the place's file with the caret at the place; its editor takes the focus from the places view. */
fun openPlace(place: Place) {
  PlacesViews.focused = false
  place.location.toFileViewLocation()?.let { navigate(ViewLocation(fileViewId, it), ShowOpts(focus = true, userInitiated = true, position = null)) }
}
