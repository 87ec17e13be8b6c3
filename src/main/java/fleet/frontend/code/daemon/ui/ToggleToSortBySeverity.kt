/*
 * Negates byLineNumber in the settings' SortBySettings; sortBySeverity calls it only while
 * byLineNumber is set, so the view turns to severity order.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

internal class ToggleToSortBySeverity(private val settings: ProblemsViewSettingsEntity) : Function1<ChangeScope, Unit> {
  override fun invoke(it: ChangeScope) {
    require(settings.exists())
    with(it) {
      settings[ProblemsViewSettingsEntity.SortBySettingsAttr] = settings.sortBySettings.run {
        copy(byLineNumber = !byLineNumber)
      }
    }
  }
}
