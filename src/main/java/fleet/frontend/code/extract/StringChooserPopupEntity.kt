/*
 * Chooser popup entity over string items that keeps, for each item, the symbol locations to
 * highlight, along with the item the user picked. When the shown item changes, onUpdate looks up
 * data[index] in the required map and writes those locations as markup intervals inside a change
 * transaction.
 */
package fleet.frontend.code.extract

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.getRequired
import fleet.api.SymbolLocation
import fleet.kernel.change
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

data class StringChooserPopupEntity(override val eid: EID) : ChooserPopupEntity<String> {
  /** The item picked in the list. */
  var selected: String? by SelectedAttr

  override suspend fun onUpdate(index: Int) {
    getRequired(ResponseToExpressionAttr)
      .get(data[index])?.let { markupIntervals ->
        change { setMarkupIntervals(this@StringChooserPopupEntity, markupIntervals) }
      }
  }

  companion object : EntityType<StringChooserPopupEntity>(StringChooserPopupEntity::class, ::StringChooserPopupEntity, ChooserPopupEntity) {
    /**
     * Keys are the item strings themselves, because onUpdate looks up entries by the text of
     * data[index].
     */
    val ResponseToExpressionAttr =
      requiredValue<Map<String, List<SymbolLocation>>>("responseToExpressionAttr",
                                                       MapSerializer(String.serializer(), ListSerializer(SymbolLocation.serializer())))
    val SelectedAttr = optionalValue("selected", String.serializer())
  }
}
