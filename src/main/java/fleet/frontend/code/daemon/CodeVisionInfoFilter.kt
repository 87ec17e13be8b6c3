/*
 * Predicate that is true only for code vision info highlights; null gives false.
 */
package fleet.frontend.code.daemon

import fleet.protocol.code.daemon.DaemonApi

internal object CodeVisionInfoFilter : (Any?) -> Boolean {
  override fun invoke(anyHighlight: Any?) = anyHighlight is DaemonApi.Highlight.CodeVisionInfo
}
