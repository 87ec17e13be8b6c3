/*
 * Enumerates the extents an inline completion can cover: statement, word or line.
 */
package fleet.frontend.code.inlineCompletion

/**
 * Represent a type of an inline completions (e.g, a single word, a completion to line/statement end...)
 */
@Suppress("UNUSED")
internal enum class CompletionType {
  STATEMENT, WORD, LINE
}
