/*
 * Keeps a per-document layer of frontend error markup in step with the document's syntax trees.
 * For each document entity, a snapshot of its AST containers, a display flag and its markup
 * providers is taken; after a short delay either any existing frontend markup is removed or the
 * AST nodes are passed to every provider to collect error intervals. The intervals are then
 * written, inside a shared change, into the single DocumentFrontendMarkupEntity found or created
 * for that document.
 */
package fleet.frontend.code

import andel.intervals.Interval
import andel.intervals.Intervals

import com.jetbrains.rhizomedb.entities

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.next
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity
import fleet.frontend.code.daemon.DocumentDaemonEntity
import fleet.frontend.code.daemon.toInterval
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.EditorSettingsKeys
import fleet.frontend.lang.ASTContainer
import fleet.frontend.lang.FrontendMarkupData
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.change
import fleet.kernel.isShared
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.protocol.code.daemon.DaemonApi

import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

import noria.model.components.editor.MarkupData
import noria.model.components.editor.editorScheme

private const val FRONTEND_MARKUP_DEBUG_NAME: String = "Frontend Markup"

suspend fun subscribeForFrontendMarkup() {
  // Bundles the values read from a document so that launchOnEach can destructure them in one step.
  data class DocumentMarkupData(
    val document: DocumentEntity,
    val astContainers: List<ASTContainer>?,
    val whetherShowFrontendMarkup: Boolean,
    val markupDataProviders: List<(SyntaxNode) -> FrontendMarkupData?>,
  )

  each(DocumentEntity).map { documentEntity ->
    DocumentMarkupData(
      documentEntity,
      documentEntity.astContainers,
      documentEntity.whetherShowFrontendMarkup(),
      documentEntity.markupDataProviders,
    )
  }.launchOnEach { (document, astContainers, whetherShowFrontendMarkup, markupDataProviders) ->
    delay(100)
    // When there are no ASTs or display is off, stale frontend markup is removed, and a change is
    // opened only if something exists to remove.
    if (astContainers == null || !whetherShowFrontendMarkup) {
      val existingFrontendMarkup: Set<DocumentFrontendMarkupEntity> =
        entities(DocumentComponentEntity.documentAttr, document).filterIsInstance<DocumentFrontendMarkupEntity>().toSet()
      if (existingFrontendMarkup.isNotEmpty()) {
        change {
          shared { removeFrontendMarkupEntities(document) }
        }
      }
      return@launchOnEach
    }

    val intervals = ArrayList<Interval<Long, MarkupData>>()
    // One counter serves all ASTs and providers, so the timestamps are distinct and increasing:
    // two ASTs with three hits each get 0 through 5.
    var timestamp = 0L
    val asts = astContainers.map { it.getActualAst() }
    for (ast in asts) {
      // Each provider makes its own pass over the tree, so a node flagged by two providers yields
      // two intervals.
      for (markupProvider in markupDataProviders) {
        var node: SyntaxNode? = next(ast.root())
        while (node != null) {
          // Lets cancellation of this launch stop a long tree walk between nodes.
          ensureActive()
          markupProvider(node)?.let {
            intervals.add(it.toInterval(timestamp++))
          }
          node = next(node)
        }
      }
    }

    // The entity is fetched or created in its own change, before the change that writes the
    // intervals.
    val frontendMarkupEntity = getOrCreateFrontendMarkupEntity(document)
    change {
      shared {
        frontendMarkupEntity.updateFrontendMarkupIntervals(intervals)
      }
    }
  }
}

private fun DocumentEntity.whetherShowFrontendMarkup(): Boolean {
  return if (queryFrontendSettings(EditorSettingsKeys.markupWithoutSmartMode)) {
    val sharedDaemons: List<DocumentDaemonEntity> = entities(DocumentComponentEntity.documentAttr, this)
      .filterIsInstance<DocumentDaemonEntity>()
      .toSet()
      .filter { it.daemonServiceProvider.isShared }

    // don't show if markup is already available
    val hasDaemonMarkup: Boolean = sharedDaemons.any {
      // A finished daemon counts as having markup even if it produced no intervals.
      it.finished || it.intervals?.asIterable()?.any() == true
    }

    !hasDaemonMarkup
  }
  else {
    false
  }
}

/**
 * Every provider result becomes ERROR-severity markup, with the message used as both tooltip and
 * gutter text; the offsets are narrowed with toInt.
 */
private fun FrontendMarkupData.toInterval(timestamp: Long): Interval<Long, MarkupData> {
  val markup = DaemonApi.Highlight.Markup(
    timestamp = timestamp,
    textRangeStart = this.startOffset.toInt(),
    textRangeEnd = this.endOffset.toInt(),
    severity = DaemonApi.Severity.ERROR,
    key = editorScheme.error.key.name,
    tooltipText = this.errorMessage,
    gutterText = this.errorMessage,
    lineStyle = null,
  )
  return markup.toInterval()
}

private suspend fun getOrCreateFrontendMarkupEntity(
  dbDocument: DocumentEntity
): DocumentFrontendMarkupEntity = change {
  // at most one frontend markup entity is expected per document
  var existing: DocumentFrontendMarkupEntity? = null
  var found = false
  // Walks every match so that a second match fails require with both entities in the message, and
  // no match leaves existing null.
  for (element in entities(DocumentComponentEntity.documentAttr, dbDocument).filterIsInstance<DocumentFrontendMarkupEntity>()) {
    require(!found) { "Collection contains more than one matching element: $existing, $element" }
    existing = element
    found = true
  }
  existing
  ?: DocumentFrontendMarkupEntity.new {
    it[DocumentComponentEntity.documentAttr] = dbDocument
    it[DocumentMarkupEntity.layerAttr] = 75
    it[DocumentMarkupEntity.debugNameAttr] = FRONTEND_MARKUP_DEBUG_NAME
    // All four interval collections of a new entity start empty, so the editor has nothing to draw
    // until the first update.
    it[DocumentMarkupEntity.interlinesAttr] = Intervals.droppingCollapsed<MarkupData>().empty()
    it[DocumentMarkupEntity.intervalsAttr] = Intervals.droppingCollapsed<MarkupData>().empty()
    it[DocumentMarkupEntity.postlinesAttr] = Intervals.droppingCollapsed<MarkupData>().empty()
    it[DocumentMarkupEntity.gutterWidgetsAttr] = Intervals.droppingCollapsed<MarkupData>().empty()
  }
}
