/* Stand-in for the host's line layout (andel.lines): a fold shows its data in place of a range of the text. */
package andel.lines

/** What a fold shows in place of the text it covers. */
interface Fold
