/*
 * Describes a chooser popup kept as rhizomedb attributes: the items, a title, display options and
 * a deferred that carries the user's pick. Each getter reads one attribute; the items and the
 * deferred are cast to the popup's item type. confirm resolves the deferred and then closes the
 * popup inside a change, which resumes any coroutine suspended in await.
 */
package fleet.frontend.code.extract

import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.get

import fleet.frontend.editor.components.EditorPopupEntity
import fleet.kernel.change

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.builtins.serializer

/**
 * Editor popup that lets the user choose one of [data]; the chosen item completes [result].
 */
interface ChooserPopupEntity<T : Any> : EditorPopupEntity {
  /**
   * The cast is unchecked, so a list with another element type only fails when one of its items is
   * used.
   */
  val data: List<T> get() = this[DataAttr] as List<T>
  val title: String get() = this[TitleAttr]
  val result get() = this[ResultAttr] as CompletableDeferred<T>
  val showAsList get() = this[ShowAsListAttr]
  val defaultIndex get() = this[DefaultIndexAttr]
  
  val expressionMarkupEntity get() = this[ExpressionMarkupEntityAttr]
  
  suspend fun confirm(item: T) {
    // complete returns false once the deferred is already resolved, so a repeated confirm keeps
    // the first item but still runs the close.
    result.complete(item)
    change {
      close(this)
    }
  }
  
  suspend fun await(): T = result.await()
  
  suspend fun onUpdate(index: Int)
  
  companion object : Mixin<ChooserPopupEntity<*>>(ChooserPopupEntity::class, EditorPopupEntity) {
    val DataAttr = requiredTransient<List<*>>("data")
    val TitleAttr = requiredValue("title", String.serializer())
    val ResultAttr = requiredTransient<CompletableDeferred<*>>("result")
    val ShowAsListAttr = optionalValue("showAsList", Boolean.serializer())
    val DefaultIndexAttr = optionalValue("defaultIndex", Int.serializer())
    val ExpressionMarkupEntityAttr = optionalRef<ExpressionMarkupEntity>("expressionMarkupEntity",
                                                                         RefFlags.CASCADE_DELETE)
  }
}
