package fleet.frontend.code.daemon.ui

import noria.ui.components.awt.Hyperlink
import noria.ui.events.HandlerScope

internal class FixLinkClickHandler(private val text: String) : (HandlerScope, Hyperlink) -> Unit {
  override fun invoke(scope: HandlerScope, link: Hyperlink) {
    // Links inside a fix name are not followed, the attempt is only logged
    AltEnterEntity.logger.warn { "User tried to activate the <a href=*> link inside the html of an alt-enter fix name: \n$text" }
  }
}
