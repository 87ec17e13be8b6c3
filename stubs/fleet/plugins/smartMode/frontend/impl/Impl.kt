/* Stand-in for the smart-mode plugin's frontend (fleet.plugins.smartMode.frontend.impl): whether its auto-import widget is visible. */
package fleet.plugins.smartMode.frontend.impl

import fleet.frontend.editor.autoImportWidgets

/** The auto-import widget is visible where a plugin contributes one. */
fun autoImportWidgetVisible(): Boolean = autoImportWidgets().isNotEmpty()
