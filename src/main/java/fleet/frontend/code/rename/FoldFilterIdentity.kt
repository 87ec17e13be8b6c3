/*
 * Pass-through filter that keeps only true query results and drops false ones.
 */
package fleet.frontend.code.rename

object FoldFilterIdentity : (Boolean) -> Boolean {
  override fun invoke(value: Boolean): Boolean {
    return value
  }
}
