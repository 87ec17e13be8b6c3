/*
 * Stand-in for the host's presentation protocol (fleet.protocol.code.presentation): how a backend
 * presents a target (a symbol, a file, a choice) in a list.
 */
package fleet.protocol.code.presentation

import fleet.api.codeinsight.ProtocolIcon

data class TargetPresentation(
  val presentableText: String,
  val containerText: String? = null,
  val locationText: String? = null,
  val icon: ProtocolIcon? = null,
)
