/*
 * The interline that a daemon's code vision puts above a line: the entries to show there, and the
 * daemon entity whose interlines hold it under [id].
 */
package fleet.frontend.code.daemon.codeVision

import andel.lines.Interline
import fleet.frontend.code.daemon.DocumentDaemonEntity
import fleet.protocol.code.daemon.DaemonApi

data class CodeVisionInterline(
  val daemonEntity: DocumentDaemonEntity,
  val codeVisionElementData: List<DaemonApi.CodeVisionElementData>,
  val id: Long,
) : Interline {
  override val binding: Interline.Binding get() = Interline.Binding.AboveLine
}
