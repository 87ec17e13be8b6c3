/*
 * Draws a full-size dimming layer in the popup background colour. Its alpha animates over 500 ms
 * with an ease-out curve: 0.5 while the confirmed-fix cell reads false and 0.9 once it reads true.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import androidx.compose.animation.core.EaseOutExpo
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import fleet.compose.theme.theme
import fleet.compose.theme.graphics.applyAlpha
import fleet.compose.theme.keys.ThemeKeys
import noria.Cell
import noria.NoriaContext
import noria.ui.components.mouseBlocker

internal class ApplyingFixBuilder(private val fixConfirmedSecondStepState: Cell<Boolean>): @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(cx: NoriaContext) {
    with(cx) {
      val applyingFixTextBuilderAlpha by animateFloatAsState(
        targetValue=if (fixConfirmedSecondStepState.read()) {
          0.9f
        } else {
          0.5f
        },
        animationSpec=tween(
          durationMillis=500,
          easing=EaseOutExpo,
        )
      )
      // The spacer has no content of its own and fills all the space it is given, so the layer
      // shows only as its tinted background.
      Spacer(mouseBlocker(
        Modifier
          .fillMaxSize()
          .background(theme[ThemeKeys.popupBackground].applyAlpha(
            applyingFixTextBuilderAlpha))
      ))
    }
  }
}
