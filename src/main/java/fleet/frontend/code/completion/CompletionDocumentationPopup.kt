/*
 * Declares a database entity for a documentation popup bound to one completion session, which
 * renders as an empty document component.
 */
package fleet.frontend.code.completion

import andel.editor.DocumentComponent

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.frontend.code.documentation.BaseDocEntity

data class CompletionDocumentationPopup(override val eid: Int) : BaseDocEntity {
  companion object : EntityType<CompletionDocumentationPopup>(
    CompletionDocumentationPopup::class,
    ::CompletionDocumentationPopup,
    BaseDocEntity,
  ) {
    /**
     * Unique, so a session has at most one popup; deleting the session deletes its popup too.
     */
    val CompletionSessionAttr = requiredRef<CompletionSessionEntity>("completionSession", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
  }

  val completionSession: CompletionSessionEntity by CompletionSessionAttr

  override fun asComponent(changeScope: ChangeScope): DocumentComponent =
    object : DocumentComponent {}
}
