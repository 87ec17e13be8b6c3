/*
 * Interim, until DocumentationView.kt builds (the documentation and daemon issues bring it in with
 * the problems, fixes and HTML views it draws; they delete this file): the documentation of a
 * popup as plain text, each block of its content's HTML a paragraph, then its examples.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.UiText
import fleet.compose.theme.defaultPopupModifier
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.code.documentation.BaseDocEntity
import noria.NoriaContext

@Composable
fun NoriaContext.documentationView(popupEntity: BaseDocEntity, closeOnPointerExit: Boolean) {
  Column(defaultPopupModifier.widthIn(max = 400.dp).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // each block of the HTML a paragraph of its own
    val paragraphs = popupEntity.content?.replace(Regex("</(pre|div|p)>|<br/?>"), "\n")?.replace(Regex("<[^>]*>"), "")?.lines().orEmpty()
    for (paragraph in paragraphs.filter { it.isNotBlank() }) UiText(paragraph.trim(), paragraphStyle = NoriaParagraphStyle.multiline)
    for (example in popupEntity.examples) {
      UiText(example.text, style = TextStyleKeys.code, paragraphStyle = NoriaParagraphStyle.multiline)
    }
  }
}
