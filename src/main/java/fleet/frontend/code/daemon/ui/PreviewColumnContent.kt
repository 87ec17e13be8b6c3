/*
 * Composes a change preview for each changed file whose editor entity still exists. Each preview
 * sits in a scope keyed by its list index.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.jetbrains.rhizomedb.exists

import fleet.api.FileAddress

import noria.scope

internal class PreviewColumnContent(
  private val changedFiles: List<ChangedFile>,
  private val fileAddress: FileAddress?,
) : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(columnScope: ColumnScope) {
    with(columnScope) {
      changedFiles.forEachIndexed { fileInfoIndex, fileInfo ->
        if (fileInfo.editorEntity.exists()) scope(fileInfoIndex) {
          // The flag is true when more than one file changed, or when fileAddress is set and
          // differs from this file's address. For a single file with a null or matching address it
          // is false.
          fileChangePreview(
            fileInfo,
            changedFiles.size != 1 || fileAddress != null && fileAddress != fileInfo.fileAddress,
          )
        }
      }
    }
  }
}
