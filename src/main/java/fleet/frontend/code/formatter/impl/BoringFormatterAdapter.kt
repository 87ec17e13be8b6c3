/*
 * Combines a line-breaking and spacing pass with a line-reindenting pass into one `RangeFormatter`
 * that returns a single edit for the requested ranges. `formatRanges` rebases the captured ranges,
 * builds a `FormattingContext` over the current text and AST, then runs `breakLines` and passes
 * its result to `indentLines`. `withAppliedOperation` applies the line-break edits to a copy of
 * the text and AST and moves the target ranges with them, so indentation works on the changed
 * text. The context keeps the composed operation, so the returned `VersionedOperation` covers both
 * passes, measured from the text the ranges were rebased onto, under the document's timestamp.
 */
package fleet.frontend.code.formatter.impl

import andel.operation.CapturedTextRange
import andel.operation.Operation
import andel.operation.compose
import andel.operation.composeAll
import andel.operation.transformOnto
import andel.operation.Sticky
import andel.text.IntersectionType
import andel.text.Text
import andel.text.TextRange
import andel.text.intersect
import andel.text.replaceOperation
import andel.text.textLineAtOffset
import com.jetbrains.rhizomedb.asOf
import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.VersionedOperation
import fleet.ast.getTextRange
import fleet.common.code.formatter.RangeFormatter
import fleet.common.document.DocumentEntity
import fleet.common.document.asDocument
import fleet.common.document.getLanguageId
import fleet.common.document.getLocationFileAddress
import fleet.common.document.timestamp
import fleet.frontend.editor.editorconfig.getEditorConfig
import fleet.frontend.lang.ASTContainer
import fleet.frontend.lang.LineBreakerAndSpacer
import fleet.frontend.lang.asts
import fleet.frontend.lang.RangeIndenter
import fleet.frontend.lang.indent.reindentLines
import fleet.kernel.transactor
import fleet.kernel.lastKnownDb
import fleet.protocol.code.formatter.FormattingResult
import kotlin.collections.singleOrNull
import kotlin.ranges.LongRange

class BoringFormatterAdapter(
  private val lineBreakerAndSpacer: LineBreakerAndSpacer,
  private val indenter: RangeIndenter,
  val supportedLangs: List<LanguageId>,
) : RangeFormatter() {
  override suspend fun formatRanges(
    document: DocumentEntity,
    ranges: List<CapturedTextRange>,
  ): FormattingResult {
    val asts = document.asts
    // `singleOrNull` yields null both when there is no AST and when there is more than one, so
    // both cases return `CouldNotBeInvoked`.
    val actualAst = asts?.singleOrNull()
    return if (actualAst == null) {
      FormattingResult.CouldNotBeInvoked("Can not format file ${document.getLocationFileAddress()}: could not get its AST")
    }
    else {
      // The database value is read once, and every document read inside the `asOf` block below
      // sees that one snapshot.
      val lastKnownDb = transactor().lastKnownDb
      // make sure the AST is up to date before formatting
      actualAst.getActualAst()
      val versionedOp = asOf(lastKnownDb) {
        val okRanges = ranges.map { it.rebase(document.asDocument()) }
        operationFromAsts(
          actualAst,
          document.text,
          okRanges,
          document.timestamp
        ) { context ->
          val lineBreaksContext = breakLines(lineBreakerAndSpacer, context, document)
          // Line breaks run first, so indentation is computed on the line layout they produce.
          indentLines(indenter, lineBreaksContext, document)
        }
      }
      FormattingResult.Success(versionedOp)
    }
  }

  override suspend fun mayFormatDocument(document: DocumentEntity): Boolean {
    val langId = document.getLanguageId()
    return supportedLangs.contains(langId)
  }

  override fun requiresSmartMode(document: DocumentEntity): Boolean {
    return false
  }

  /**
   * Immutable state passed between passes: the current text, an AST edited to match it, the target
   * ranges moved onto it, and the composition of every edit applied so far.
   */
  private data class FormattingContext(
    val text: Text,
    val astContainer: ASTContainer,
    val targetRanges: List<TextRange>,
    val accumulatedOperation: Operation,
  ) {
    companion object {
      fun initial(text: Text, astContainer: ASTContainer, targetRanges: List<TextRange>): FormattingContext {
        return FormattingContext(text, astContainer, targetRanges, Operation.empty())
      }
    }

    /**
     * Edits a mutable view of the text, hands both old and new text to the AST edit, moves ranges
     * with `Sticky.RIGHT`, and appends `newOp` to the accumulated operation.
     */
    fun withAppliedOperation(newOp: Operation): FormattingContext {
      val newText = text.mutableView().let {
        it.edit(newOp)
        it.text()
      }
      val newASTContainer = astContainer.edit(text, newText, newOp)
      val newTargetRanges = targetRanges.map { it.transformOnto(newOp, Sticky.RIGHT) }
      val newAccumulatedOp = accumulatedOperation.compose(newOp)
      return FormattingContext(newText, newASTContainer, newTargetRanges, newAccumulatedOp)
    }

    /**
     * Composes without updating text, AST or ranges, for the last pass, where nothing reads the
     * context afterwards.
     */
    fun onlyOps(newOp: Operation): Operation {
      return accumulatedOperation.compose(newOp)
    }
  }

  private fun operationFromAsts(
    actualAst: ASTContainer?,
    text: Text,
    targetRanges: List<TextRange>,
    timestamp: Long,
    block: (FormattingContext) -> Operation,
  ): VersionedOperation {
    // `formatRanges` passes a non-null AST here, so the empty-operation branch is not reached from
    // that caller.
    val operation = if (actualAst != null) {
      val context = FormattingContext.initial(text, actualAst, targetRanges)
      block(context)
    }
    else {
      Operation.empty()
    }
    return VersionedOperation(timestamp, operation)
  }

  private fun breakLines(
    formatter: LineBreakerAndSpacer,
    context: FormattingContext,
    document: DocumentEntity,
  ): FormattingContext {
    val astContainer = context.astContainer
    val ast = astContainer.getActualAstBlocking()
    val syntaxTree = ast.root()

    val linebreaksAndSpaces = context.targetRanges.flatMap { targetRange ->
      val (intersectionRange, intersectionType) = syntaxTree.getTextRange() intersect targetRange
      // Ranges that miss the root node's text range give no edits; the others are clipped to the
      // overlap before being formatted.
      if (intersectionType == IntersectionType.None) {
        emptyList()
      }
      else {
        // `document.text` is the same text as `context.text` here, since this is the first pass
        // and nothing has been applied yet.
        formatter.createLineBreakingAndSpacingOps(document.getEditorConfig(), document.text, ast.root(), intersectionRange)
      }
    }
    // Every replacement's offsets refer to the unedited text; `composeAll` merges them into one
    // operation.
    val replaceOperationForLinebreaks = linebreaksAndSpaces.map {
      context.text.view().replaceOperation(
        startOffset = it.start.toInt(),
        endOffset = it.end.toInt(),
        replaceWith = it.text
      )
    }

    val lineBreaksOps = composeAll(replaceOperationForLinebreaks)
    return context.withAppliedOperation(newOp = lineBreaksOps)
  }

  private fun indentLines(
    indenter: RangeIndenter,
    context: FormattingContext,
    document: DocumentEntity,
  ): Operation {
    val ast = context.astContainer.getActualAstBlocking()
    // Sorting by start lets the fold merge overlaps in one left-to-right scan, turning each offset
    // range into an inclusive span of line numbers.
    val rangesToIndent = context.targetRanges.sortedBy { it.start }.map {
      val firstLine = context.text.view().textLineAtOffset(it.start.toInt()).lineNumber
      val lastline = context.text.view().textLineAtOffset(it.end.toInt()).lineNumber
      firstLine..lastline
    }
    val lineRangesToIndent = rangesToIndent.fold<LongRange, MutableList<LongRange>>(mutableListOf()) { acc, range ->
      if (acc.isEmpty()) {
        acc.add(range)
        acc
      }
      else {
        val last = acc.last()
        // Spans sharing a line merge: 3..5 and 5..8 become 3..8, while 3..5 and 6..8 stay apart.
        if (last.endInclusive >= range.start) {
          // merge these two ranges:
          acc[acc.lastIndex] = last.start..maxOf(last.endInclusive, range.endInclusive)
          acc
        }
        else {
          acc.add(range)
          acc
        }
      }
    }
    // `reindentLines` reads `context.text`, the text after line breaks, so line numbers refer to
    // it.
    val indentOperation = lineRangesToIndent.map { lineRange ->
      reindentLines(
        emptySet(),
        context.text,
        lineRange,
        document.getLocationFileAddress(),
        ast,
        document.getEditorConfig(),
        indenter
      )
    }
    // `ifEmpty` gives `composeAll` one empty operation when there are no ranges, so the result is
    // an empty edit.
    val indentationOp = composeAll(indentOperation.ifEmpty { listOf(Operation.empty()) })
    return context.onlyOps(newOp = indentationOp)
  }
}
