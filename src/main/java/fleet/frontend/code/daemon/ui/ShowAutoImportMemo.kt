/*
 * True only when both auto-import checks pass; the second runs only if the first is true.
 */
package fleet.frontend.code.daemon.ui

import fleet.plugins.smartMode.frontend.impl.autoImportWidgetVisible
import noria.NoriaContext

private object ShowAutoImportMemo : (NoriaContext) -> Boolean by { memo: NoriaContext ->
  showAutoImportWidget() && autoImportWidgetVisible()
}
