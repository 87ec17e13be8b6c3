package fleet.frontend.code.completion

/** The offset used to request the completion list */
fun CompletionSubSession.completionListOffset(): Long {
  return identifierEdge(initialOffset(), parentCompletion.document.text, false)
}

/** The offset until which we want to replace */
fun CompletionSubSession.replacementOffset(): Long {
  return replacementRangeMarker.range.end
}

/** One past the replacement start for a non-empty replacement, clamped to the document end */
fun CompletionSubSession.initialOffset(): Long {
  val replacementRange = replacementRangeMarker.range
  return if (replacementRange.isEmpty) replacementRange.start
  else (replacementRange.start + 1)
    .coerceAtMost(parentCompletion.document.text.charCount)
}
