/*
 * Same integer division by 8: 8 gives 1, 23 gives 2.
 */
package fleet.frontend.code.daemon.ui

private object CardsSlotIndex2 : (Int) -> Int by { it: Int ->
  it / 8
}
