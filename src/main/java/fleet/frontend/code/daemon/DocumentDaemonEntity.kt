/*
 * Declares a database entity that holds a document's markup state from a daemon service: cached
 * highlight batches and markup novelty, a last-novelty counter with its document timestamp, a
 * finished flag and an optional error. Each property reads its value through an attribute declared
 * in the companion object.
 */
package fleet.frontend.code.daemon

import andel.intervals.Intervals
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.topology.ServiceProviderEntity
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.components.Problem
import fleet.protocol.code.daemon.DaemonApi
import fleet.util.PersistentListSerializer
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import kotlinx.collections.immutable.PersistentList
import kotlinx.serialization.builtins.serializer

/**
 * As a data class keyed only by eid, two instances are equal exactly when they refer to the same
 * entity.
 */
data class DocumentDaemonEntity(override val eid: EID) : DocumentMarkupEntity {

  /**
   * Passing DocumentMarkupEntity as the parent type makes this entity also carry that type's
   * attributes.
   */
  companion object : EntityType<DocumentDaemonEntity>(
    DocumentDaemonEntity::class,
    ::DocumentDaemonEntity,
    DocumentMarkupEntity,
  ) {
    internal val logger: KLogger by lazy { logger<DocumentDaemonEntity>() }

    /**
     * Optional attributes may be absent, and the matching properties then read as null.
     */
    val CachedBatchesToApplyAttr =
      optionalValue("cachedBatchesToApply", PersistentListSerializer(DaemonApi.HighlightBatch.serializer()))

    val CachedNoveltyToApplyAttr =
      optionalValue("cachedNoveltyToApply", DaemonApi.MarkupNovelty.serializer())

    /**
     * Required attributes must be given a value whenever the entity is created.
     */
    val LastNoveltyAttr =
      requiredValue("lastNovelty", Long.serializer())

    val DocumentTimestampOfLastNoveltyAttr =
      requiredValue("documentTimestampOfLastNovelty", Long.serializer())

    val FinishedAttr =
      requiredValue("finished", Boolean.serializer())

    val ErrorAttr =
      optionalValue("error", String.serializer())

    // The entity is deleted together with its daemon service provider.
    val DaemonServiceProviderAttr =
      requiredRef<ServiceProviderEntity>("daemonServiceProvider", RefFlags.CASCADE_DELETE_BY)

    // The problems among the markup: the highlights with a description and a problem's severity.
    val ProblemsAttr =
      optionalTransient<Intervals<Long, Problem>>("problems")
  }

  val cachedBatchesToApply: PersistentList<DaemonApi.HighlightBatch>? by CachedBatchesToApplyAttr

  val cachedNoveltyToApply: DaemonApi.MarkupNovelty? by CachedNoveltyToApplyAttr

  val lastNovelty: Long by LastNoveltyAttr

  val documentTimestampOfLastNovelty: Long by DocumentTimestampOfLastNoveltyAttr

  val finished: Boolean by FinishedAttr

  val error: String? by ErrorAttr

  /**
   * Because of the CASCADE_DELETE_BY reference, this entity never outlives its referenced
   * provider.
   */
  val daemonServiceProvider: ServiceProviderEntity by DaemonServiceProviderAttr

  val problems: Intervals<Long, Problem>? by ProblemsAttr
}
