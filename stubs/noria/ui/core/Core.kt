/* Stand-in for the host UI framework's scrolling state (noria.ui.core). */
package noria.ui.core

enum class ScrollDirection { VERTICAL }

/** How far a scrolled view is scrolled, in pixels. */
data class ScrollState(val offset: Int) {
  companion object {
    fun empty(): ScrollState = ScrollState(0)
  }
}
