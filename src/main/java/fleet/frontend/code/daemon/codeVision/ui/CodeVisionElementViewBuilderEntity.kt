/*
 * Holds, as a database entity, a code vision element view builder paired with the KClass it
 * serves. The companion declares both required attributes, and the two properties read them by
 * delegation.
 */
package fleet.frontend.code.daemon.codeVision.ui

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import fleet.protocol.code.daemon.DaemonApi

import kotlin.reflect.KClass

data class CodeVisionElementViewBuilderEntity(override val eid: Int) : Entity {

  companion object : EntityType<CodeVisionElementViewBuilderEntity>(CodeVisionElementViewBuilderEntity::class, ::CodeVisionElementViewBuilderEntity) {
    /**
     * Indexed as unique, so a lookup by class finds at most one entity.
     */
    val KClassAttr = requiredTransient<KClass<*>>("kClass", Indexing.UNIQUE)

    val BuilderAttr = requiredTransient<CodeVisionElementViewBuilder<DaemonApi.CodeVisionElementData>>("builder")
  }

  val kClass: KClass<*> by KClassAttr

  val builder: CodeVisionElementViewBuilder<DaemonApi.CodeVisionElementData> by BuilderAttr
}
