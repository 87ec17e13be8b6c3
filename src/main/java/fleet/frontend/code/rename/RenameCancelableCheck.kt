package fleet.frontend.code.rename

import com.jetbrains.rhizomedb.entities

// True when the user cancelled, or when no verdict was given, the target is found and no input fold refers to the session.
class RenameCancelableCheck(private val entity: RenameNewSessionEntity) : () -> Boolean {
  override fun invoke(): Boolean = entity.verdict == RenameSessionUserVerdict.CANCEL
                                   || (entity.verdict == null
                                       && entity.state >= RenameSessionState.TARGET_FOUND
                                       && entities(RenameInputFoldEntity.sessionAttr, entity).isEmpty())
}
