/*
 * Identity condition, so first() resumes on the first true query result.
 */
package fleet.frontend.code.rename

object FoldRemovalIdentity : (Boolean) -> Boolean {
  override fun invoke(value: Boolean): Boolean {
    return value
  }
}
