/*
 * The daemon's worker: each document open in a shared editor gets a DocumentDaemonEntity for each
 * daemon service that analyses it. The service's status is followed: when an analysis starts the
 * entity is no longer finished; when its results are ready they are fetched and become the
 * entity's markup (highlights, problems, inlays, code-vision interlines). The frontend's daemon
 * settings are shared with the services for each document and user.
 */
package fleet.frontend.code.daemon

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.Interline
import fleet.frontend.code.daemon.codeVision.CodeVisionInterline
import fleet.frontend.code.DocumentFrontendMarkupEntity
import fleet.frontend.code.subscribeForFrontendMarkup
import fleet.frontend.code.daemon.codeVision.ui.codeVisionElementViewBuilders
import fleet.frontend.code.daemon.codeVision.ui.isCodeVisionEnabled
import fleet.frontend.code.daemon.inlayHint.areInlayHintsEnabled
import fleet.kernel.queryAsFlow
import kotlinx.coroutines.flow.drop
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.timestamp
import fleet.common.services.documentServices
import fleet.common.topology.Service
import fleet.common.topology.fullPresentableName
import fleet.common.topology.service
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.settings.settings
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.kernel.rete.mapNotNull
import fleet.kernel.shared
import fleet.kernel.withEntities
import fleet.protocol.code.daemon.DaemonApi
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun ContributionScope.daemonExtensions() {
  register(DocumentDaemonEntity)
  register(DocumentFrontendMarkupEntity)
  settings(DaemonSettingsRegistration)
  codeVisionElementViewBuilders()
}

fun ContributionScope.startDaemonWorker(pluginScope: PluginScope) {
  worker("daemon") {
    launch { subscribeForDaemons() }
    launch { shareDaemonSettings() }
    launch { subscribeForHighlightingUnderCaret(pluginScope) }
    launch { subscribeForProblemUnderCaret() }
    launch { subscribeForFrontendMarkup() }
  }
}

/** The daemon service of the entity's provider. */
val DocumentDaemonEntity.daemonService: DaemonApi
  get() = service(daemonServiceProvider, DaemonApi)?.api ?: throw IllegalStateException("${daemonServiceProvider.fullPresentableName} offers no daemon")

internal fun DocumentEntity.daemonServices(): Set<Service<DaemonApi>> = documentServices(DaemonApi, this)

private suspend fun subscribeForDaemons() {
  each(EditorEntity).filter(EditorSharedCheck).mapNotNull(EditorWithServices)
    .map { (editor, services) -> editor.document to services }
    .launchOnEach { (document, services) ->
      for (service in services) launch { followDaemon(document, service) }
    }
}

/** Keeps the document's entity for [service] while the document is open, following the service's status. */
private suspend fun followDaemon(document: DocumentEntity, service: Service<DaemonApi>) {
  val daemonEntity = change {
    entities(DocumentComponentEntity.documentAttr, document).filterIsInstance<DocumentDaemonEntity>()
      .firstOrNull { it.daemonServiceProvider == service.provider }
    ?: DocumentDaemonEntity.new {
      it[DocumentComponentEntity.documentAttr] = document
      it[DocumentDaemonEntity.DaemonServiceProviderAttr] = service.provider
      it[DocumentDaemonEntity.LastNoveltyAttr] = 0L
      it[DocumentDaemonEntity.DocumentTimestampOfLastNoveltyAttr] = -1L
      it[DocumentDaemonEntity.FinishedAttr] = false
      it[DocumentMarkupEntity.layerAttr] = 50
      it[DocumentMarkupEntity.debugNameAttr] = "Daemon of ${service.provider.fullPresentableName}"
    }
  }
  try {
    withEntities(daemonEntity) {
      launch { reportDaemonPerformanceSpans(daemonEntity) }
      // the inlays and interlines follow their settings: the latest results are applied again
      launch { queryAsFlow { areInlayHintsEnabled to isCodeVisionEnabled() }.drop(1).collect { fetchAnalysisResults(daemonEntity, lastNovelty = 0) } }
      service.api.analysisStatus(document.uid).collect(DaemonStatusCollector(daemonEntity, service.provider))
    }
  }
  finally {
    withContext(NonCancellable) {
      change { if (daemonEntity.exists()) delete(daemonEntity) }
    }
  }
}

/** An analysis started: its results are not in yet. */
internal class AnalyzingChange(private val documentDaemonEntity: DocumentDaemonEntity) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    if (documentDaemonEntity.exists()) {
      change.set(documentDaemonEntity, DocumentDaemonEntity.FinishedAttr, false)
    }
  }
}

/** Fetches the results newer than the entity's and makes them its markup. */
internal suspend fun fetchAnalysisResults(documentDaemonEntity: DocumentDaemonEntity, lastNovelty: Long = documentDaemonEntity.lastNovelty) {
  if (!documentDaemonEntity.exists()) return
  val novelty = documentDaemonEntity.daemonService
                  .getMarkupNovelty(documentDaemonEntity.document.uid, lastNovelty) ?: return
  change { applyNovelty(documentDaemonEntity, novelty) }
}

private fun ChangeScope.applyNovelty(entity: DocumentDaemonEntity, novelty: DaemonApi.MarkupNovelty) {
  if (!entity.exists()) return
  // Results of another version of the text stand at other offsets; the analysis of this one follows.
  if (novelty.documentTimestamp != entity.document.timestamp) return
  val highlights = novelty.batches.flatMap { it.highlights }
  val markups = highlights.filter(MarkupFilter).map { it as DaemonApi.Highlight.Markup }
  val markupIntervals = markups.map { it.toInterval() } +
                        highlights.filter(SemanticHighlightFilter).map { (it as DaemonApi.Highlight.SemanticHighlight).toInterval() }
  entity[DocumentMarkupEntity.intervalsAttr] = Intervals.keepingCollapsed().fromIntervals(markupIntervals)
  entity[DocumentDaemonEntity.ProblemsAttr] =
    Intervals.keepingCollapsed().fromIntervals(markups.filter(MarkupProblemFilter).map(MarkupToProblemInterval))
  // A code-vision entry with nothing to show above the line marks a suspending call inside it.
  val inlayHighlights = highlights.filter { it is DaemonApi.Highlight.InlayHint || it is DaemonApi.Highlight.CodeVisionInfo && it.codeVisionElementData.isEmpty() }
  entity[DocumentMarkupEntity.inlaysAttr] =
    Intervals.keepingCollapsed().fromIntervals(if (areInlayHintsEnabled) inlayHighlights.mapNotNull(HighlightToInlayInterval) else emptyList())
  val codeVision = if (isCodeVisionEnabled()) highlights.filter(CodeVisionInfoFilter).map { it as DaemonApi.Highlight.CodeVisionInfo }.filter { it.codeVisionElementData.isNotEmpty() } else emptyList()
  entity[DocumentMarkupEntity.interlinesAttr] = Intervals.keepingCollapsed().fromIntervals(codeVision.map { info ->
    Interval<Long, Interline>(info.id, info.startOffset, info.endOffset, false, false, CodeVisionInterline(entity, info.codeVisionElementData, info.id))
  })
  entity[DocumentDaemonEntity.LastNoveltyAttr] = novelty.novelty
  entity[DocumentDaemonEntity.DocumentTimestampOfLastNoveltyAttr] = novelty.documentTimestamp
  entity[DocumentDaemonEntity.FinishedAttr] = novelty.finished
}

/** Shares the daemon settings of each shared editor's user for its document. */
private suspend fun shareDaemonSettings() {
  each(EditorEntity).filter(EditorSharedCheck)
    .map { editor -> Triple(editor.document, editor.user, currentDaemonSettings()) }
    .launchOnEach { (document, user, settings) ->
      change { shared(SharedDaemonSettingsUpdate(document, user, settings)) }
    }
}
