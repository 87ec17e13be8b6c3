/*
 * Each invocation builds a new simple editor over the same text, with a fixed-width soft-wrap
 * builder given an infinite wrap width and the stored character width.
 */
package fleet.frontend.code.daemon.ui

import andel.editor.SimpleEditorState
import andel.editor.simpleEditor
import andel.lines.FixedWidthSoftWrapBuilder
import andel.text.Text

private class ExamplesSimpleEditorProvider(private val text: Text, private val charWidth: Float) : () -> SimpleEditorState {
  override fun invoke(): SimpleEditorState =
    simpleEditor(text = text, softWrapBuilder = FixedWidthSoftWrapBuilder(Float.POSITIVE_INFINITY, charWidth))
}
