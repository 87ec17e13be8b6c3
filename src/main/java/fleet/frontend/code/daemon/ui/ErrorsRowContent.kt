/*
 * Builds the row shown for a daemon problem: a link that applies the primary quick fix, the
 * shortcut label for that fix and, when there is more than one fix, a link that opens all fixes
 * with its own shortcut. Clicks launch their work in pluginScope. Background effects keyed on the
 * entity's applyPrimaryFix and applyAltEnter flags let keyboard triggers run the same actions.
 * Each effect clears its flag in a change before it acts.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.exists
import fleet.compose.foundation.LaunchedBackgroundEffect
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.code.documentation.BaseDocEntity
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.launch
import noria.NoriaContext
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.model.CommonTrigger
import noria.ui.components.Link
import noria.ui.components.shortcutLabel
import noria.ui.components.triggerToShortcut

internal class ErrorsRowContent(private val entity: BaseDocEntity, private val fix: DaemonFix, private val pluginScope: PluginScope, private val fixes: List<DaemonFix>) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(rowScope: RowScope) {
    val context = rowScope as NoriaContext
    RTenterScope(context, 304)
    // Applies the primary fix once the entity requests it
    context.LaunchedBackgroundEffect(entity.applyPrimaryFix) {
      // The exists() check skips an entity that was removed before the effect ran.
      if (entity.exists() && entity.applyPrimaryFix) {
        // Setting the flag back to false restarts the keyed effect with a false value, which then
        // does nothing, so each request runs fixChange once.
        change { set(entity, BaseDocEntity.ApplyPrimaryFixAttr, false) }
        change { fixChange(pluginScope, entity, fix) }
      }
    }
    RTexitScope(context)
    RTenterScope(context, 305)
    // The link label is the quick fix name passed through stripHtml.
    val text = stripHtml(fix.quickFix.name)
    val applyFix: (Any?) -> Unit = {
      pluginScope.launch { change { fixChange(pluginScope, entity, fix) } }
    }
    // The array holds exactly the values that applyFix captures.
    context.Link(text, onClick = RTclosure(arrayOf<Any?>(pluginScope, entity, fix), applyFix))
    RTexitScope(context)
    RTenterScope(context, 306)
    context.Spacer(Modifier.width(4.dp))
    RTexitScope(context)
    RTenterScope(context, 307)
    val shortcutString = context.triggerToShortcut(CommonTrigger.ApplyPrimaryQuickFix)
    RTexitScope(context)
    // A null shortcut string leaves out the label drawn in the tertiary text color.
    if (shortcutString != null) {
      RTenterScope(context, 309)
      RTenterScope(context, 308)
      val theme = context.theme
      RTexitScope(context)
      context.UiText(shortcutString, theme[ThemeKeys.TextTertiary])
      RTexitScope(context)
    }
    // When fixes holds one entry or none, the all-fixes link, its shortcut label and the
    // applyAltEnter effect are all left out.
    if (fixes.size > 1) {
      RTenterScope(context, 310)
      // Opens the full list of fixes once the entity requests it
      context.LaunchedBackgroundEffect(entity.applyAltEnter) {
        if (entity.exists() && entity.applyAltEnter) {
          change { set(entity, BaseDocEntity.ApplyAltEnterAttr, false) }
          // Passes every fix along with the entity's editor, point and anchor offset, the same
          // arguments the link click uses.
          allFixes(entity.editor, fixes, entity.point, entity.anchor.offset)
        }
      }
      RTexitScope(context)
      RTenterScope(context, 311)
      context.Spacer(Modifier.width(12.dp))
      RTexitScope(context)
      RTenterScope(context, 312)
      val openAllFixes: (Any?) -> Unit = {
        pluginScope.launch { allFixes(entity.editor, fixes, entity.point, entity.anchor.offset) }
      }
      // The array lists pluginScope, entity and fixes, the values that openAllFixes captures.
      context.Link("All fixes…", onClick = RTclosure(arrayOf<Any?>(pluginScope, entity, fixes), openAllFixes))
      RTexitScope(context)
      RTenterScope(context, 313)
      context.Spacer(Modifier.width(2.dp))
      RTexitScope(context)
      RTenterScope(context, 314)
      context.shortcutLabel(CommonTrigger.QuickFixes)
      RTexitScope(context)
    }
  }
}
