/*
 * Maps a string chooser item to itself and ignores the closure context.
 */
package fleet.frontend.code.extract

import noria.ClosureContext

internal object ChooserItemIdentity : (ClosureContext, String) -> String {
  override fun invoke(closureContext: ClosureContext, item: String): String {
    return item;
  }
}
