/*
 * Orders snippets by prefix alone, using the prefix's natural ordering, so equal prefixes compare
 * as 0.
 */
package fleet.frontend.code.completion

import fleet.frontend.code.snippets.SnippetWithPrefix

private class SnippetPrefixComparator : Comparator<SnippetWithPrefix> {
  override fun compare(o1: SnippetWithPrefix, o2: SnippetWithPrefix): Int {
    return compareValuesBy(o1, o2) {
      it.prefix
    }
  }
}
