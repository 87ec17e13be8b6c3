/*
 * Change step that stores a problems view's severity filters.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.editor.components.ProblemSeverity
import fleet.frontend.editor.components.ProblemsViewEntity

/**
 * The new set's size is compared with the count list's size; with three listed severities, picking
 * all three stores an empty set, and picking two stores those two.
 */
private class UpdateProblemsFilters(val entity: ProblemsViewEntity, val newFilters: Set<ProblemSeverity>, val typeToCountList: List<Pair<ProblemSeverity, Int>>) : (ChangeScope) -> Unit by { change ->
  // Selecting every severity is stored as no filter at all
  change.updateProblemsViewEntity(entity, if (newFilters.size == typeToCountList.size) emptySet() else newFilters)
}
