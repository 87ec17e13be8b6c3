/*
 * Registers the rename renderers and draws the postline beside a rename session. renameUIExt maps
 * RenameInputFold to a folding renderer and RenameInfoPostline to renamePostline. renamePostline
 * draws nothing when the session entity is gone or has no initial leaf text; otherwise it draws a
 * rounded, themed chip whose contents come from RenamePostlineRow.
 */
package fleet.frontend.code.rename.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.takeIfExists
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.surface
import fleet.compose.theme.theme
import fleet.frontend.code.rename.RenameInfoPostline
import fleet.frontend.code.rename.RenameInputFold
import fleet.frontend.foldingRenderer
import fleet.frontend.postlineRenderer
import fleet.kernel.plugins.ContributionScope
import fleet.util.text.pluralizeIf
import noria.ui.core.TestDataKey

val RenameTestInputFieldVisibleKey: TestDataKey<Unit> = TestDataKey("rename.test.input.ready")

fun ContributionScope.renameUIExt()  {
  foldingRenderer(RenameInputFold::class, { fold: RenameInputFold -> RenameUIExtFoldingRenderer(fold) })
  postlineRenderer(RenameInfoPostline::class, { postline: RenameInfoPostline -> renamePostline(postline) })
}

@Composable
internal fun renamePostline(postline: RenameInfoPostline) {
  // Returns before any layout when the session entity no longer exists or has no initial leaf
  // text.
  val renameNewSessionEntity = postline.renameSessionEntity.takeIfExists() ?: return
  val oldName = renameNewSessionEntity.initialLeafText ?: return
  // The leading spacer is drawn even for a dependent rename, which then returns early with no
  // chip.
  Row(content = {
    Spacer(Modifier.width(4.dp))
    if (postline.renameSessionEntity.isDependentRename()) return@Row

    Row(
      modifier = Modifier.surface(
        backgroundColor = theme[ThemeKeys.renamePostlineBackground],
        borderThickness = Thickness.regular,
        borderColor = theme[ThemeKeys.renamePostlineBorder],
        shape = RoundedCornerShape(10.dp),
      ).padding(horizontal = 8.dp, vertical = 2.dp),
      verticalAlignment = Alignment.CenterVertically
    ){
      // Built from the postline and old name, then invoked with this row's scope to emit the
      // chip's content.
      RenamePostlineRow(postline, oldName)(this)
    }
  })
}

/**
 * Pluralizes unless count is exactly 1, so 0 and 2 give the plural form and 1 the singular.
 */
internal fun maybePluralize(word: String, count: Long): String = word.pluralizeIf(count != 1L)
