/* Stand-in for the host's glob setting schema (fleet.common.code.formatter.schema). */
package fleet.common.code.formatter.schema

class GlobSetting

/** A glob is valid when it is not blank. */
object GlobValidator : (String) -> Boolean {
  override fun invoke(glob: String): Boolean = glob.isNotBlank()
}
