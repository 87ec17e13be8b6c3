/*
 * Registers a renderer for CodeVisionInterline along with the show setting, and draws each
 * interline as a bottom-aligned row of code vision elements. codeVisionInterline builds elements
 * from the interline's data against the daemon's document. It skips interlines whose daemon entity
 * is gone or whose data yields no elements, then finds the interline's interval to choose a
 * document offset.
 */
package fleet.frontend.code.daemon.codeVision.ui

import andel.intervals.getById
import andel.lines.Interline

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.rhizomedb.exists

import fleet.compose.theme.Theme
import fleet.compose.theme.components.UiText
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.TextSpec
import fleet.frontend.code.daemon.codeVision.CodeVisionInterline
import fleet.frontend.interlineRenderer
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.settings.settings
import fleet.kernel.plugins.ContributionScope

import noria.NoriaContext
import noria.scope
import noria.ui.core.markTestSubtree

/** UI for Code Vision interline renderer */
fun ContributionScope.codeVisionInterlineExt() {
  interlineRenderer(CodeVisionInterline::class) { interline, _ ->
    codeVisionInterline(this, interline)
  }
  settings {
    add(CodeVisionInterlineSettings.showCodeVision)
  }
}

fun isCodeVisionEnabled(): Boolean {
  return queryFrontendSettings(CodeVisionInterlineSettings.showCodeVision)
}

@Composable
internal fun codeVisionInterline(noriaContext: NoriaContext, interline: CodeVisionInterline) {
  val daemonEntity = interline.daemonEntity
  // Return early when the daemon entity no longer exists, because its document and interlines are
  // read below.
  if (!daemonEntity.exists()) return
  val elements = interline.codeVisionElementData.mapNotNull { data -> buildCodeVisionElement(data, daemonEntity.document) }
  if (elements.isEmpty()) return
  val interlines = daemonEntity.interlines!!
  val interval = interlines.getById(interline.id)
  // Above-line interlines anchor at the interval start and below-line ones at its end, so an
  // interval from 10 to 20 bound BelowLine gives offset 20.
  val codeVisionOffset = when (interval.data.binding) {
    Interline.Binding.AboveLine -> interval.from
    Interline.Binding.BelowLine -> interval.to
  }
  Row(modifier = Modifier.markTestSubtree("CodeVisionInterLine $codeVisionOffset"), verticalAlignment = Alignment.Bottom) {
    elements.forEachIndexed { index, element ->
      scope(index) {
        // A bar between non-breaking spaces separates elements, so it is drawn before every
        // element except the first.
        if (index > 0) {
          val separatorColor = getTheme().get(ThemeKeys.interlineSeparator)
          UiText("\u00A0|\u00A0", separatorColor, textSpec = getTheme().codeVisionTextSpec())
        }
        element.run {
          // Each element receives its interline id paired with its index, together with the anchor
          // offset.
          noriaContext.render { (interline.id to index) to codeVisionOffset }
        }
      }
    }
  }
}

fun Theme.codeVisionTextSpec(): TextSpec {
  return textSpec(TextStyleKeys.small)
}
