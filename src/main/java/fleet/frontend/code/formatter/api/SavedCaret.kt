package fleet.frontend.code.formatter.api

import andel.operation.CapturedOffset

/**
 * A captured line start together with the indent to restore at that line.
 */
internal data class SavedCaret(val lineStart: CapturedOffset, val indentToRestore: String)
