/*
 * Change-scope callback that creates a DisableFormattingSettingsSyncEntity only when none exists
 * yet and the lookup by the type's eid returns something.
 */
package fleet.frontend.code.formatter.api

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity

internal object DisableIndentationSettingsSyncLambda : ((ChangeScope) -> Unit) {
  override fun invoke(scope: ChangeScope) {
    if (DisableFormattingSettingsSyncEntity.all().isEmpty() &&
        entity(DisableFormattingSettingsSyncEntity.eid) != null) {
      scope.new(DisableFormattingSettingsSyncEntity)
    }
  }
}
