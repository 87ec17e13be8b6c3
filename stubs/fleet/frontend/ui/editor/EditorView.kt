/*
 * Stand-in for the host's editor view (fleet.frontend.ui.editor): an editor entity's data as its view
 * reads it, the settings of a preview's editor, and the view: the lines that the editor's layout shows,
 * each with its number and in the look of the editor's own markup there, on one line clipped at the
 * view's right edge, and its status bar.
 */
package fleet.frontend.ui.editor

import andel.text.textLines
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.rhizomedb.entity
import fleet.api.name
import fleet.common.document.EditorEntity
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsStore
import fleet.compose.theme.Theme
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.textAttrs
import fleet.compose.theme.text.paragraphMonospacedEditorFontMetrics
import fleet.compose.theme.theme
import fleet.frontend.editor.EditorRenderingSettingsKeys
import fleet.frontend.editor.layout
import fleet.frontend.navigation.LocalDocumentEntity
import noria.NoriaContext
import noria.tellShown
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorDataMap

/** The key of an editor setting in an editor's data. */
data class EditorSettingsKey<T>(val key: SettingsKey<T>)

/** Keys of an editor's meta: what gives its line numbers (from a line's index), and for how many digits its gutter makes room. */
object LineNumberRenderer
object GutterMaxLineNumberDigitCount

/** The settings of an editor that previews a text: no breakpoints, no status bar. */
val previewEditorSettings: EditorDataMap = EditorDataMap()
  .assoc(EditorSettingsKey(EditorRenderingSettingsKeys.showBreakpoints), false)
  .assoc(EditorSettingsKey(EditorRenderingSettingsKeys.showStatusBar), false)

/** What [editor]'s view draws: its document's text, with [settings]. */
fun NoriaContext.editorData(editor: EditorEntity, theme: Theme, settings: EditorDataMap): EditorData =
  EditorData(editor.document.text, null, null, settings = settings)

/**
 * Draws [editor] as [editorData] says: the lines of its layout's slices (all its lines where it has
 * none), each after its number (as its meta's [LineNumberRenderer] gives it), in the colour of the editor's own markup there; then, where its
 * settings show the status bar, the name of the file that the document shows.
 */
@Composable
fun NoriaContext.editorEntityView(editor: EditorEntity, editorData: State<EditorData>, modifier: Modifier = Modifier) {
  val data = editorData.value
  val lines = data.text.view().textLines()
  val layout = editor.layout
  val slices = layout?.slices ?: listOf(andel.text.TextRange(0, data.text.charCount))
  val marks = layout?.editorMarkup?.intervals
  @Suppress("UNCHECKED_CAST") val numberOf = data.meta[LineNumberRenderer] as ((Int) -> String)? ?: { line -> (line + 1).toString() }
  val digits = data.meta[GutterMaxLineNumberDigitCount] as Int? ?: data.text.lineCount.toString().length
  val lineHeight = paragraphMonospacedEditorFontMetrics().effectiveLineHeight
  val style = TextStyle(fontFamily = FontFamily.Monospace, fontSize = SettingsStore.get(EditorRenderingSettingsKeys.fontSize).sp)
  Column(Modifier.fillMaxWidth().background(theme[ThemeKeys.popupEditorBackground])) {
    Column(modifier.padding(vertical = 6.dp).clipToBounds()) {
      for (slice in slices) for (line in lines.offsetToLineNumber(slice.start)..lines.offsetToLineNumber(slice.end)) {
        val textLine = lines[line]
        val number = numberOf(line.toInt())
        tellShown("$number $textLine")
        val look = marks?.query(textLine.fromChar, textLine.toChar)?.firstNotNullOfOrNull { it.data.attributesKey() }
        Row(Modifier.height(lineHeight)) {
          BasicText(number.padStart(digits) + "  ", softWrap = false, style = style.copy(color = theme[ThemeKeys.textTertiary]))
          BasicText(textLine.toString(), softWrap = false, style = style.copy(color = look?.let { theme.textAttrs(it).foregroundColor } ?: theme[ThemeKeys.textPrimary]))
        }
      }
    }
    val showStatusBar = data.settings[EditorSettingsKey(EditorRenderingSettingsKeys.showStatusBar)] as Boolean? ?: SettingsStore.get(EditorRenderingSettingsKeys.showStatusBar)
    if (showStatusBar) {
      // a local document shows the file of its location, if any
      val local = entity(LocalDocumentEntity.DocumentAttr, editor.document) as LocalDocumentEntity?
      val name = if (local != null) local.location?.fileAddress?.name else editor.document.file.name
      name?.let { UiText(it, color = theme[ThemeKeys.textTertiary], modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)) }
    }
  }
}
