/*
 * Body of the reformat action: picks the formatter descriptors suited to the editor's document,
 * then reformats the given document with them in explicit mode and returns reformatDocument's
 * Boolean result.
 */
package fleet.frontend.code.formatter.api

import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.frontend.code.formatter.impl.FormatterChoosingByDocumentContext
import fleet.frontend.code.formatter.impl.reformatDocument
import fleet.frontend.code.formatter.impl.suitableFormatterDescriptorForDocument
import fleet.kernel.plugins.PluginScope

internal suspend fun reformatActionSaga(
  editorEntity: EditorEntity,
  document: DocumentEntity,
  pluginScope: PluginScope,
): Boolean {
  // Formatters are chosen from the editor's own document, not from the document parameter.
  val context = FormatterChoosingByDocumentContext(editorEntity.document)
  val formatters = suitableFormatterDescriptorForDocument(context)
  return reformatDocument(
    document,
    ReformatMode.Explicit(editorEntity, null),
    formatters,
    pluginScope
  )
}
