package fleet.frontend.code.formatter.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.document.EditorEntity
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * There is at most one [FormattingRequestQueueEntity] for any given [EditorEntity]
 *
 * if it has some requests available, [FormattingRequestQueueEntity.flow]
 * will hold the id of some batch of requests
 */
internal data class FormattingRequestQueueEntity(override val eid: EID) : Entity {
  /**
   * there is one and only one [FormattingRequestQueueEntity] per [EditorEntity]
   */
  val editor: EditorEntity by EditorAttr

  /**
   * signals that the [editor] has formatter request pending
   */
  val flow: MutableStateFlow<Long> by FlowAttr
  companion object : EntityType<FormattingRequestQueueEntity>(
    FormattingRequestQueueEntity::class, ::FormattingRequestQueueEntity
  ) {
    val EditorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
    val FlowAttr = requiredTransient<MutableStateFlow<Long>>("flow")
  }
}
