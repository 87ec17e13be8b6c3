/* Stand-in for the host's syntax nodes as the language plugins name them (fleet.com.jetbrains.lang.syntax). */
package fleet.com.jetbrains.lang.syntax

typealias SyntaxNode = fleet.ast.SyntaxNode
