/*
 * Models a parameter-info popup as a database entity that holds the results to show, a show-all
 * flag and an optional service provider. When the editor first commits the component, a saga bound
 * to the entity starts and ends only by cancellation. Its completion runs a change that closes the
 * popup, so the popup never outlives that saga.
 */
package fleet.frontend.code.parameter

import andel.editor.DocumentComponent
import andel.editor.EditorComponentKey

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.topology.ServiceProviderEntity
import fleet.frontend.code.CodePlugin
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.multiCaret
import fleet.kernel.change
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.queryAsFlow
import fleet.kernel.saga
import fleet.protocol.code.parameterInfo.ParameterInfoResult

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

data class ParameterInfoEntity(override val eid: Int) : EditorPopupEntity {
  override fun asComponent(changeScope: ChangeScope): DocumentComponent {
    return object : DocumentComponent {
      override fun onCommit() {
        val state = this@ParameterInfoEntity
        // The editor commits its components again at each edit and caret move: one saga follows the caret.
        if (!following.add(state)) return
        val scope = findPluginScope(CodePlugin)
        val editor = state.editor
        // The saga lives as long as the popup entity does; once it ends the popup is closed.
        scope.saga(state) {
          // Meanwhile the popup follows the caret: each move queries again or closes it.
          queryAsFlow { editor.multiCaret.primaryCaret.offset }.drop(1).collectLatest { updateShowParameterInfo(state) }
        }.invokeOnCompletion {
          following.remove(state)
          // The completion handler is a plain callback, so the closing change runs in a new
          // coroutine on the plugin scope.
          scope.launch {
            change {
              state.close(this)
            }
          }
        }
      }
    }
  }

  /**
   * Every instance returns the companion, so all parameter-info popups share one component key.
   */
  override val editorKey: EditorComponentKey<DocumentComponent>
    get() = ParameterInfoEntity

  val infos: List<ParameterInfoResult> by Companion.infosAttr


  val showAll: Boolean by Companion.showAllAttr


  /**
   * Backed by an optional reference, so this is null when no provider is set.
   */
  val parameterInfoServiceProvider: ServiceProviderEntity? by Companion.parameterInfoServiceProviderAttr



  companion object : EntityType<ParameterInfoEntity>(ParameterInfoEntity::class,
                                                     ::ParameterInfoEntity,
                                                     EditorPopupEntity), EditorComponentKey<DocumentComponent> {

    /**
     * Required values must be present on every entity and are stored through kotlinx serializers.
     */
    val infosAttr =
      requiredValue("infos", ListSerializer(ParameterInfoResult.serializer()))

    val showAllAttr =
      requiredValue("showAll", Boolean.serializer())

   val parameterInfoServiceProviderAttr = optionalRef<ServiceProviderEntity>(
      "parameterInfoServiceProvider",
      RefFlags.CASCADE_DELETE_BY,
   )

    /** The popups whose saga runs. */
    private val following: MutableSet<ParameterInfoEntity> = java.util.concurrent.ConcurrentHashMap.newKeySet()
  }
}
