/*
 * Immutable value holding one problem's offset, id, description and severity.
 */
package fleet.frontend.code.daemon.ui

import fleet.frontend.editor.components.ProblemSeverity

data class ProblemData(
  val offset: Long,
  val id: Long,
  val description: String,
  val severity: ProblemSeverity
)
