/*
 * Picks the editor scheme's text attributes for a placement snippet segment by its index, so later
 * segments are styled as modified code.
 */
package fleet.frontend.code.daemon.ui

import fleet.protocol.code.snippets.PlacementSnippet
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import noria.model.components.editor.TextAttributesKey
import noria.model.components.editor.editorScheme

internal object RunQuickFixActionsSnippetEntity : Lambda<TextAttributesKey>(1),
    Function1<PlacementSnippet.Segment, TextAttributesKey> {

    override fun invoke(it: PlacementSnippet.Segment): TextAttributesKey = when {
        // For example, index 2 gets refactoringModifiedCode, while indices 0 and 1 fall through to
        // the plain snippet style.
        it.index > 1 -> editorScheme.refactoringModifiedCode
        else -> editorScheme.snippet
    }

}
