/* Stand-in for the host's line layout (andel.lines): what an editor draws in place of a folded range, and inline widgets between chars. */
package andel.lines

/** What an editor shows in place of a folded range. */
interface Fold

/** A widget that an editor draws at an offset, between chars. */
interface Inlay
