/* Stand-in for the host's paragraph styles (fleet.compose.theme.text). */
package fleet.compose.theme.text

/** How a text breaks into lines. */
class NoriaParagraphStyle(val softWrap: Boolean) {
  companion object {
    val multiline = NoriaParagraphStyle(softWrap = true)
  }
}
