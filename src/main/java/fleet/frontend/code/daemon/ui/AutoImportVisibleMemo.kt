/*
 * Yields true only when both auto-import visibility checks pass in the given context.
 */
package fleet.frontend.code.daemon.ui

import fleet.plugins.smartMode.frontend.impl.autoImportWidgetVisible

import noria.NoriaContext

private val autoImportVisibleMemo: NoriaContext.() -> Boolean = {
  showAutoImportWidget() && autoImportWidgetVisible()
}
