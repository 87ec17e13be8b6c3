/*
 * Exception thrown by `doReformat` when the formatter reports it could not run.
 */
package fleet.frontend.code.formatter.impl

internal class FormattingFailure(msg: String) : Exception(msg)
