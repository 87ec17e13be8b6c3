/*
 * Composable row content previewing one changed file: its file-type icon, its name coloured by the
 * kind of change, and an optional path in a tertiary colour.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.api.FileAddress
import fleet.api.name
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.fsd.fileIcon
import noria.NoriaContext

internal class FileChangePreviewRow(private val fileAddress: FileAddress, private val fileInfo: ChangedFile, private val filePath: String?) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(rowScope: RowScope) {
    // The row scope is cast to NoriaContext so the theme-aware components can be called; a scope
    // of another type would throw ClassCastException.
    with(rowScope as NoriaContext) {
      Icon(fileIcon(fileAddress))
      UiText(fileAddress.name,
             fg = theme[colorForFileChangeKind(fileInfo.changeKind)],
             style = TextStyleKeys.defaultSemiBold,
             modifier = Modifier.padding(4.dp))
      filePath?.let { UiText(it, fg = theme[ThemeKeys.textTertiary], style = TextStyleKeys.default) }
    }
  }
}
