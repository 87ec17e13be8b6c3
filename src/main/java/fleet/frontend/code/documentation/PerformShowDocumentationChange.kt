package fleet.frontend.code.documentation

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.EditorEntity
import fleet.protocol.code.documentation.Documentation

internal class PerformShowDocumentationChange(private val editor: EditorEntity,
                                              private val offset: Long,
                                              private val documentation: Documentation?,
                                              private val messages: List<DaemonTooltipData>) : (ChangeScope) -> Unit {
  override operator fun invoke(changeScope: ChangeScope) {
    changeScope.showDocumentationPopup(editor, offset, documentation?.text, messages, documentation?.examples)
  }
}
