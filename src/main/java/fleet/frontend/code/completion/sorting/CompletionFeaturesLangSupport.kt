/*
 * Bundles a feature meta provider with a language id, and builds one ML tree logger for that
 * provider.
 */
package fleet.frontend.code.completion.sorting

import com.jetbrains.ml.tools.logs.MLTreeLogger
import fleet.api.workspace.document.LanguageId
import fleet.kernel.plugins.PluginScope

class CompletionFeaturesLangSupport(
  val metaProvider: CompletionFeaturesMetaProvider,
  val languageId: LanguageId,
  @Suppress("unused") private val languagePluginScope: PluginScope
) {
  /**
   * Created once per instance, at construction, keyed by the provider's id.
   */
  val mlLogger: MLTreeLogger = loggerForTask(metaProvider, metaProvider.getProviderId())
}
