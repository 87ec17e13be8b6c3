/*
 * Reads the IsHighlightingEnabled frontend setting on each call, with no caching.
 */
package fleet.frontend.code.inlineCompletion

import fleet.frontend.settings.queryFrontendSettings

internal object CompletionHighlightingSettings {
  fun isHighlightingEnabled(): Boolean {
    return queryFrontendSettings(IsHighlightingEnabled)
  }
}
