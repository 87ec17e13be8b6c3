/* Stand-in for the host's AI theme (fleet.compose.theme.ai): the style of a split button of an AI suggestion. */
package fleet.compose.theme.ai

import androidx.compose.ui.graphics.Color
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.splitButtonStyle
import noria.NoriaContext

/** Violet, as the AI problems' cards. */
fun NoriaContext.AiSplitButtonStyle(): ButtonStyle = splitButtonStyle(Color(0xFFE6DDFF))
