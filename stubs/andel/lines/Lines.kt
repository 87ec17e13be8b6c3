/* Stand-in for the host's line layout (andel.lines): a fold shows its data in place of a range of the text. */
package andel.lines

/** What an editor shows in place of a folded range. */
interface Fold

/** A widget that an editor draws at an offset, between chars. */
interface Inlay
