/* Stand-in for the host's .editorconfig support: the indent settings that apply to a document. */
package fleet.frontend.editor.editorconfig

import fleet.common.document.DocumentEntity
import fleet.common.document.locationFileAddress
import fleet.common.settings.SettingsStore
import fleet.frontend.editor.EditorIndentStyle
import fleet.frontend.editor.SharedEditorSettingsKeys

data class EditorConfig(val tabSize: Int, val indentStyle: EditorIndentStyle)

fun DocumentEntity.getEditorConfig(): EditorConfig =
  EditorConfig(SettingsStore.get(SharedEditorSettingsKeys.tabSize), SettingsStore.get(SharedEditorSettingsKeys.indentStyle))

/** The .editorconfig settings in force for the documents. */
class EditorConfigs(val default: EditorConfig)

fun DocumentEntity.getEditorConfigs(): EditorConfigs = EditorConfigs(getEditorConfig())

/** How typing indents: the text of one indent level. */
data class TypingSettings(val indentUnit: String) {
  companion object {
    /** The settings that the editor settings and the .editorconfig give. */
    fun withDbSettings(editorConfig: EditorConfigs): TypingSettings = editorConfig.default.let {
      TypingSettings(if (it.indentStyle == EditorIndentStyle.Tabs) "\t" else " ".repeat(it.tabSize))
    }
  }
}

val andel.editor.MutableDocument.fileAddress: fleet.api.FileAddress get() = entity.locationFileAddress
