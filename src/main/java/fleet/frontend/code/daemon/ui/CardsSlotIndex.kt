/*
 * Integer-divides an index by 8: 0–7 give 0, 17 gives 2.
 */
package fleet.frontend.code.daemon.ui

private object CardsSlotIndex : (Int) -> Int by { it: Int ->
  it / 8
}
