/* Stand-in for the host's editor model (andel.editor): reading a range of a text. */
package andel.editor

import andel.text.Text
import andel.text.TextRange

fun Text.substring(range: TextRange): String = toString().substring(range.start.toInt(), range.end.toInt())
