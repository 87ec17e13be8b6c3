/*
 * Supplies an identifier and three groups of completion feature providers: per session, per item,
 * and per item within a session.
 */
package fleet.frontend.code.completion.sorting

interface CompletionFeaturesMetaProvider {
  fun getProviderId(): String

  fun getSessionFeatureProviders(): List<CompletionSessionFeatureProvider>

  fun getItemFeatureProviders(): List<CompletionItemFeatureProvider>

  fun getItemAndSessionFeatureProviders(): List<CompletionItemAndSessionFeatureProvider>
}
