/*
 * Opening the problems view of an editor: its entity, with the problems view settings made the
 * first time; and changing its filters.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.common.document.EditorEntity
import fleet.frontend.core.frontendDbStorageKey
import fleet.frontend.editor.components.ProblemSeverity
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.frontend.editor.components.closeAllPopups
import fleet.kernel.Durable
import kotlinx.coroutines.channels.Channel

/**
 * Creates the settings only when none are found; settings that already exist are left unchanged.
 */
private fun ChangeScope.createOrUpdateProblemsViewSettings() {
  val settings = ProblemsViewSettingsEntity.singleOrNull()
  if (settings == null) { // if first time, create settings
    // New settings start with default SortBySettings and carry the frontend storage key.
    new(ProblemsViewSettingsEntity) {
      it.set(ProblemsViewSettingsEntity.SortBySettingsAttr, SortBySettings())
      it.set(Durable.storageKeyAttr, frontendDbStorageKey)
    }
  }
}

/**
 * The offset defaults to -1. A new view starts with no filters, no primary fix requested and not
 * closing.
 */
fun ChangeScope.createProblemsViewEntity(editorEntity: EditorEntity, offset: Long = -1): ProblemsViewEntity {
  // The editor's popups are closed before the view entity is made.
  closeAllPopups(editorEntity)
  createOrUpdateProblemsViewSettings()
  return new(ProblemsViewEntity) {
    it.set(ProblemsViewEntity.editorAttr, editorEntity)
    it.set(ProblemsViewEntity.filtersAttr, emptySet())
    it.set(ProblemsViewEntity.currentOffsetAttr, offset)
    it.set(ProblemsViewEntity.applyPrimaryFixAttr, false)
    it.set(ProblemsViewEntity.closingAttr, false)
    // The unlimited channel means that sending a direction never suspends the sender.
    it.set(ProblemsViewEntity.directionChannelAttr, Channel(Channel.UNLIMITED))
  }
}

fun ChangeScope.updateProblemsViewEntity(entity: ProblemsViewEntity, filters: Set<ProblemSeverity>) {
  // A view that was already deleted is skipped silently, so a late filter change cannot fail.
  if (entity.exists())
    set(entity, ProblemsViewEntity.filtersAttr, filters)
}
