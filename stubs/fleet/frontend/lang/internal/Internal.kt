/* Stand-in for the host's language internals (fleet.frontend.lang.internal): the node highlighters that language plugins hand in. */
package fleet.frontend.lang.internal

import fleet.api.workspace.document.LanguageId
import fleet.ast.SyntaxNode
import noria.model.components.editor.TextAttributesKey

/** The highlighters of [language]'s syntax nodes: the stand-in's trees have only a root, which none styles. */
fun obtainNodeHighlighter(language: LanguageId): List<(SyntaxNode) -> List<TextAttributesKey>> = emptyList()
