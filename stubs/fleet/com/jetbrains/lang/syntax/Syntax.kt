/* Stand-in for the host's syntax-tree walking (fleet.com.jetbrains.lang.syntax): the nodes of a tree in document order. */
package fleet.com.jetbrains.lang.syntax

typealias SyntaxNode = fleet.ast.SyntaxNode

/** The node after [node] in document order: its first child, else the next sibling of it or of an ancestor; null after the last. */
fun next(node: SyntaxNode): SyntaxNode? {
  node.children.firstOrNull()?.let { return it }
  var current: SyntaxNode = node
  while (true) {
    val parent = current.parent ?: return null
    val siblings = parent.children
    val index = siblings.indexOf(current)
    if (index >= 0 && index + 1 < siblings.size) return siblings[index + 1]
    current = parent
  }
}
