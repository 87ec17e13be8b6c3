package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.editor.components.EditorPopupEntity
import noria.model.UniqueDataKey

data class AltEnterPopupEntity(override val eid: Int) : EditorPopupEntity, AltEnterEntity {
  override val popupKey: String get() = POPUP_KEY

  override fun close(changeScope: ChangeScope) = super<EditorPopupEntity>.close(changeScope)

  companion object : EntityType<AltEnterPopupEntity>(AltEnterPopupEntity::class, ::AltEnterPopupEntity, EditorPopupEntity, AltEnterEntity) {
    private const val POPUP_KEY = "quickFixes"

    /**
     * For testing purposes only.
     */
    val TestingOptimisationFixName: UniqueDataKey<String> = UniqueDataKey<String>("alt-enter/test/fix-name")
  }
}
