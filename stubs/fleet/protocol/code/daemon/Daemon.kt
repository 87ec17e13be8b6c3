/*
 * Stand-in for the host's daemon protocol (fleet.protocol.code.daemon): the quick fixes offered at a
 * place, what applying one does (with the settings of its dialogs),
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
import andel.text.TextRange
import fleet.protocol.code.presentation.TargetPresentation
import fleet.util.EnumSet
import fleet.common.document.DocumentEntity
import fleet.common.topology.ServiceKey
import fleet.common.user.UserEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

interface DaemonApi {
  companion object : ServiceKey<DaemonApi>

  /**
   * The result of a fix or a refactoring: the actions that apply it, the dialogs whose settings it
   * asks for (filled in with their current values), and whether it left out side effects that only
   * applying it makes.
   */
  data class QuickFixResponse(
    val actions: List<QuickFixAction>,
    val dialogs: List<DialogInfo> = emptyList(),
    val hasPendingSideEffects: Boolean = false,
  )

  sealed interface QuickFixAction

  /** An edit of the file's document, made against the version the operation names. */
  data class DocumentEdit(val file: FileDescriptor, val operation: VersionedOperation) : QuickFixAction

  /** A message for the user in place of a preview. */
  data class EditorHint(val text: String) : QuickFixAction

  /** Where a fix comes from: a problem the analysis reports, an inspection, or an intention at the place. */
  enum class QuickFixType { ErrorFix, InspectionFix, Intention }

  /** The quick fixes of [types] offered over [range] of the document; null while the service is not ready. */
  suspend fun quickFixes(documentUid: String, range: TextRange, types: EnumSet<QuickFixType>): List<QuickFix>?

  /**
   * What [quickFix], offered over [range], does with the settings of [dialogs] (none: the
   * defaults); a [preview] leaves out the side effects that only applying it makes.
   */
  suspend fun applyQuickFix(documentUid: String, range: TextRange, quickFix: QuickFix, dialogs: List<DialogInfo>, preview: Boolean): QuickFixResponse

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

  /** A dialog that a fix asks the user to fill in before it applies: its message and its settings. */
  data class DialogInfo(val message: String?, val settings: List<DialogSetting> = emptyList())

  /** One setting of a dialog, with its label and current value. */
  sealed class DialogSetting {
    abstract val name: String?

    /** One of [choices] (its index), in a dropdown. */
    data class SideChoice(override val name: String?, val choices: List<String>, val value: Int) : DialogSetting()

    data class Checkbox(override val name: String?, val value: Boolean) : DialogSetting()

    data class TextField(override val name: String?, val value: String) : DialogSetting()

    /** Some of [choices] (their indices), in a list. */
    data class MainChoice(override val name: String?, val choices: List<TargetPresentation>, val value: Set<Int>) : DialogSetting()
  }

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
