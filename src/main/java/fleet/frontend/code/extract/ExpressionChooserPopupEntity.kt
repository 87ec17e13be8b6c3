/*
 * Chooser popup entity whose items are symbol locations, identified by the expressionChooser popup
 * key. When the selection moves, it passes the chosen item to setMarkupIntervals inside a change
 * block.
 */
package fleet.frontend.code.extract

import fleet.api.SymbolLocation
import fleet.common.util.rebase
import fleet.kernel.change
import com.jetbrains.rhizomedb.EntityType

data class ExpressionChooserPopupEntity(override val eid: Int) : ChooserPopupEntity<SymbolLocation> {
  override val popupKey: String
    get() = PopupKey

  fun sourceLocations(): List<SymbolLocation> =
    data.map { it.rebase() }

  override suspend fun onUpdate(index: Int) {
    // An index outside data, for example any index on an empty list, is ignored, so the markup
    // stays unchanged and data[index] cannot throw.
    if (index in data.indices) {
      change {
        setMarkupIntervals(this@ExpressionChooserPopupEntity, data[index])
      }
    }
  }

  companion object : EntityType<ExpressionChooserPopupEntity>(ExpressionChooserPopupEntity::class, { ExpressionChooserPopupEntity(it) }, ChooserPopupEntity) {
    const val PopupKey: String = "expressionChooser"
  }
}
