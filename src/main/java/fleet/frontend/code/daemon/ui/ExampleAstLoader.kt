/*
 * Creates an ASTContainer for text and parser, suspends until getActualAst returns, then stores
 * that AST in astState for readers.
 */
package fleet.frontend.code.daemon.ui

import andel.text.Text
import androidx.compose.runtime.MutableState
import fleet.ast.AST
import fleet.ast.Parser
import fleet.frontend.lang.ASTContainer
import fleet.kernel.plugins.PluginScope

internal suspend fun loadExampleAst(pluginScope: PluginScope, text: Text, parser: Parser, astState: MutableState<AST<*>>) {
    val ast = ASTContainer.new(pluginScope, text, parser).getActualAst()
    astState.value = ast
}
