/*
 * Reformats a document after it is saved, but only if the document and its file still exist and
 * reformat-on-save is enabled for that file; it picks the formatters suited to the document and
 * reports whether reformatting succeeded.
 */
package fleet.frontend.code.formatter.api

import com.jetbrains.rhizomedb.exists

import fleet.frontend.code.formatter.impl.FormatterChoosingByDocumentContext
import fleet.frontend.code.formatter.impl.reformatDocument
import fleet.frontend.code.formatter.impl.suitableFormatterDescriptorForDocument
import fleet.frontend.document.AsyncOnSaveEventHandler
import fleet.frontend.document.OnSaveCommand
import fleet.kernel.plugins.PluginScope
import fleet.kernel.withEntities
import fleet.util.async.catching

/**
 * pluginScope is kept only to be passed to reformatDocument.
 */
internal class ReformatOnSaveHandler(val pluginScope: PluginScope): AsyncOnSaveEventHandler {
  override suspend fun onAfterDocumentSaved(command: OnSaveCommand): Boolean {
    // The && chain stops early, so the setting is read only for a file that still exists.
    val invokeHandler = command.document.exists() && command.documentFile.exists() && command.documentFile.isReformatOnSaveEnabled
    if (invokeHandler) {
      reformatLogger.debug { "Invoking reformat through ${ReformatOnSaveHandler::class.simpleName}, for document ${command.documentFile.fileAddress}" }
      return withEntities(command.document) {
        // A thrown failure becomes null through getOrNull, so both failures and non-true results
        // make the handler return false.
        catching {
          val context = FormatterChoosingByDocumentContext(command.document)
          val applicableFormatters = suitableFormatterDescriptorForDocument(context)
          reformatDocument(command.document, ReformatMode.Implicit, applicableFormatters, pluginScope)
        }
      }.getOrNull() == true
    }
    else {
      return false
    }
  }
}
