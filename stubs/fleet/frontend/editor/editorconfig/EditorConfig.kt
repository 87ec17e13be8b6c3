/* Stand-in for the host's .editorconfig support: the indent settings that apply to a document. */
package fleet.frontend.editor.editorconfig

import fleet.common.document.DocumentEntity
import fleet.common.settings.SettingsStore
import fleet.frontend.editor.EditorIndentStyle
import fleet.frontend.editor.SharedEditorSettingsKeys

data class EditorConfig(val tabSize: Int, val indentStyle: EditorIndentStyle)

fun DocumentEntity.getEditorConfig(): EditorConfig =
  EditorConfig(SettingsStore.get(SharedEditorSettingsKeys.tabSize), SettingsStore.get(SharedEditorSettingsKeys.indentStyle))
