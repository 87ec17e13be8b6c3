/*
 * Builds fallback formatting settings from the frontend settings: one global tab size and
 * spaces-or-tabs choice, plus one such pair for each media type returned by the lookup. Settings
 * are re-read on every call, so each result reflects the values current at that moment.
 */
package fleet.frontend.code.formatter.impl

import fleet.common.language.lookupUniqueMediaTypes
import fleet.frontend.editor.EditorIndentStyle
import fleet.frontend.editor.SharedEditorSettingsKeys
import fleet.frontend.editor.editorConfigDefaults
import fleet.frontend.settings.queryFrontendSettings
import fleet.protocol.code.formatter.FormattingFallbackSettings
import fleet.protocol.code.formatter.FormattingSettings

internal object FormattingFallbackSettingsQuery : () -> FormattingFallbackSettings {
  override fun invoke(): FormattingFallbackSettings {
    // insertSpaces is true only when the indent style equals Spaces; any other style yields false.
    val genericOptions = FormattingSettings(
      tabSize = queryFrontendSettings(SharedEditorSettingsKeys.tabSize),
      insertSpaces = queryFrontendSettings(SharedEditorSettingsKeys.indentStyle) == EditorIndentStyle.Spaces
    )

    // Each media type becomes the map key, and its settings come from the overloads of
    // queryFrontendSettings that take a media type.
    val defaultsPerMediaType = lookupUniqueMediaTypes().associateBy(
      keySelector = { it.mediaType },
      valueTransform = { mediaType ->
        FormattingSettings(
          tabSize = queryFrontendSettings(SharedEditorSettingsKeys.tabSize, mediaType.mediaType),
          insertSpaces = queryFrontendSettings(SharedEditorSettingsKeys.indentStyle, mediaType.mediaType) == EditorIndentStyle.Spaces
        )
      }
    )

    val editorConfigDefaults = editorConfigDefaults()

    val fusedDefaults = defaultsPerMediaType.mapValues { (k, v) ->
      if (k in editorConfigDefaults) v else v
    }

    return FormattingFallbackSettings(
      genericOptions = genericOptions,
      defaultsPerMediaType = fusedDefaults,
    )
  }
}
