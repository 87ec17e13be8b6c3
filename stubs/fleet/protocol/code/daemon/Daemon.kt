/*
 * Stand-in for the host's daemon protocol (fleet.protocol.code.daemon): what applying a fix does,
 * and the background analysis of a document: its status, its results (markup, semantic highlights,
 * inlay hints, code vision), the usages of an identifier, and the settings that the frontend shares.
 */
package fleet.protocol.code.daemon

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileDescriptor
import fleet.api.SymbolLocation
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.DocumentEntity
import fleet.common.topology.ServiceKey
import fleet.common.user.UserEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

interface DaemonApi {
  companion object : ServiceKey<DaemonApi>

  /** The result of a fix or a refactoring: the actions that apply it. */
  data class QuickFixResponse(val actions: List<QuickFixAction>)

  sealed interface QuickFixAction

  /** An edit of the file's document, made against the version the operation names. */
  data class DocumentEdit(val file: FileDescriptor, val operation: VersionedOperation) : QuickFixAction

  /** ANALYZING when an analysis of the document starts, UPDATE when its results can be fetched. */
  fun analysisStatus(documentUid: String): Flow<DaemonStatus>

  /** The results of the document's latest analysis, or null when they are not newer than [lastNovelty]. */
  suspend fun getMarkupNovelty(documentUid: String, lastNovelty: Long): MarkupNovelty?

  /** The usages (the declaration among them) of the identifier at the location's target. */
  suspend fun highlightIdentifier(location: SymbolLocation): List<IdentifierHighlight>

  /** What the daemon knows of the document, as text for a log. */
  suspend fun internalDumpState(documentUid: String): String

  @Serializable
  enum class Severity { ERROR, WARNING, WEAK_WARNING, INFORMATION }

  @Serializable
  enum class InlayKind { PARAMETER, TYPE, OTHER, COLOR }

  @Serializable
  enum class LineStyle { SOLID, WAVY }

  @Serializable
  data class QuickFix(val name: String, val priority: Int? = null)

  /** What a code-vision entry above a line shows. */
  @Serializable
  sealed class CodeVisionElementData {
    /** How many usages the declaration on the line has. */
    @Serializable
    data class Usages(val count: Int) : CodeVisionElementData()
  }

  /** One result of an analysis, over a range of the document as the analysis saw it. */
  @Serializable
  sealed class Highlight {
    abstract val id: Long
    abstract val startOffset: Long
    abstract val endOffset: Long

    /** A highlight with a style; with a description it is a problem of its severity. */
    @Serializable
    data class Markup(
      val timestamp: Long,
      val textRangeStart: Int,
      val textRangeEnd: Int,
      val severity: Severity,
      val key: String,
      val tooltipText: String?,
      val gutterText: String?,
      val lineStyle: LineStyle?,
      val quickFixes: List<QuickFix>? = null,
    ) : Highlight() {
      override val id: Long get() = timestamp
      override val startOffset: Long get() = textRangeStart.toLong()
      override val endOffset: Long get() = textRangeEnd.toLong()
      val textAttributeKey: String get() = key
      val tooltip: String? get() = tooltipText
      val description: String? get() = gutterText
    }

    /** The style of what a declaration declares. */
    @Serializable
    data class SemanticHighlight(override val id: Long, override val startOffset: Long, override val endOffset: Long, val key: String) : Highlight()

    /** A text shown inside the line at [startOffset]. */
    @Serializable
    data class InlayHint(
      override val id: Long, override val startOffset: Long, override val endOffset: Long,
      val label: String, val tooltip: String?, val kind: InlayKind,
    ) : Highlight()

    /** Entries shown above the line of [startOffset]; with none, a mark inside the line. */
    @Serializable
    data class CodeVisionInfo(
      override val id: Long, override val startOffset: Long, override val endOffset: Long,
      val codeVisionElementData: List<CodeVisionElementData>,
    ) : Highlight()
  }

  @Serializable
  data class HighlightBatch(val highlights: List<Highlight>)

  /** The results of analysis number [novelty] of the document at version [documentTimestamp]. */
  @Serializable
  data class MarkupNovelty(val novelty: Long, val documentTimestamp: Long, val batches: List<HighlightBatch>, val finished: Boolean)

  data class IdentifierHighlight(val symbolLocation: SymbolLocation)

  /** What the frontend's settings ask the analysis for. */
  @Serializable
  data class DaemonSettings(val semanticHighlighting: Boolean, val renderRunInGutter: Boolean, val showDeclarationUsages: Boolean)
}

enum class DaemonStatus { ANALYZING, UPDATE }

/** The daemon settings that a user's frontend shares for a document: the backend analyses with them. */
data class SharedDaemonSettingsEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by DocumentAttr
  val user: UserEntity by UserAttr
  val settings: DaemonApi.DaemonSettings by SettingsAttr

  companion object : EntityType<SharedDaemonSettingsEntity>(SharedDaemonSettingsEntity::class, ::SharedDaemonSettingsEntity) {
    val DocumentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    val UserAttr = requiredRef<UserEntity>("user", RefFlags.CASCADE_DELETE_BY)
    val SettingsAttr = requiredValue("settings", DaemonApi.DaemonSettings.serializer())
  }
}
