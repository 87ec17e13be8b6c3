/*
 * One rename session: the editor and the name it started on, how far the backend work got, and
 * what the user said. Its input, folds, postlines and finish text go with it.
 */
package fleet.frontend.code.rename

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.document.EditorEntity
import fleet.common.document.RangeMarkerEntity
import fleet.common.user.UserEntity
import kotlinx.serialization.builtins.serializer

/** How far the session got, in order: later states compare greater. */
enum class RenameSessionState { TARGET_SEARCH, TARGET_FOUND, USAGES_SEARCH, USAGES_FOUND, RENAME_CALCULATED, APPLY_PREVIEW, FINISHED }

enum class RenameSessionUserVerdict { CONFIRM, CANCEL }

data class RenameNewSessionEntity(override val eid: EID) : RenameSessionEntity, Entity {
  val state: RenameSessionState by stateAttr
  val verdict: RenameSessionUserVerdict? by verdictAttr
  val sessionId: String by sessionIdAttr
  val initiator: UserEntity by initiatorAttr
  val initialEditor: EditorEntity? by initialEditorAttr
  /** The range of the name being renamed, in the initial editor's document. */
  val leafRangeMarker: RangeMarkerEntity by leafRangeMarkerAttr
  val mainFoldId: Long? by mainFoldIdAttr
  /** The session started as the user typed over a name just navigated to. */
  val autoRenameOnTypingMode: Boolean by autoRenameOnTypingModeAttr
  /** The name being renamed. */
  val initialLeafText: String? by initialLeafTextAttr
  private val dependentRename: Boolean by dependentRenameAttr

  /** The session renames something because another rename does. */
  fun isDependentRename(): Boolean = dependentRename

  companion object : EntityType<RenameNewSessionEntity>(RenameNewSessionEntity::class, ::RenameNewSessionEntity) {
    val stateAttr = requiredTransient<RenameSessionState>("state")
    val verdictAttr = optionalTransient<RenameSessionUserVerdict>("verdict")
    val sessionIdAttr = requiredValue("sessionId", String.serializer())
    val initiatorAttr = requiredRef<UserEntity>("initiator")
    val initialEditorAttr = optionalRef<EditorEntity>("initialEditor")
    val leafRangeMarkerAttr = requiredRef<RangeMarkerEntity>("leafRangeMarker", RefFlags.CASCADE_DELETE)
    val mainFoldIdAttr = optionalValue("mainFoldId", Long.serializer())
    val autoRenameOnTypingModeAttr = requiredValue("autoRenameOnTypingMode", Boolean.serializer())
    val initialLeafTextAttr = optionalValue("initialLeafText", String.serializer())
    val dependentRenameAttr = requiredValue("dependentRename", Boolean.serializer())
  }
}
