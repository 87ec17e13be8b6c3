/* Stand-in for the host frontend's feature flags (fleet.frontend). */
package fleet.frontend

object FeatureFlags {
  /** The Go To panel lists the current file's symbols first. */
  val previewAndPrioritiseFileSymbolsInGotoEverywhere: Boolean = true
}
