package fleet.frontend.code.daemon.ui

/**
 * Shortcut for x / 8
 */
data object DivideByEight : (Int) -> Int {
  override fun invoke(p1: Int): Int = p1 / 8
}
