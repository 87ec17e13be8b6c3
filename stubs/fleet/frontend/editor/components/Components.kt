/* Stand-in for the host's editor popups (fleet.frontend.editor.components): a popup entity drawn in its frame, or made an editor popup; closing all of an editor's popups. */
package fleet.frontend.editor.components

import andel.editor.DocumentComponent
import andel.lines.Fold
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RetractableEntity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.get
import fleet.frontend.LocalPluginScope
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.layout
import fleet.kernel.plugins.PluginScope
import kotlinx.serialization.builtins.serializer
import noria.NoriaContext
import noria.model.PopupFocusPolicy
import noria.model.PopupPlace
import noria.model.components.editor.EditorPopup
/**
 * Draws this popup's [content] as the editor shows it at its anchor, and tells [DrawnPopupFocus] its
 * [focusPolicy]; [place] (above or below the anchor) only matters beside a drawn editor, which the shell's render has not.
 */
@Composable
fun <E : EditorPopupEntity> E.toEditorPopup(scope: NoriaContext, place: PopupPlace, focusPolicy: PopupFocusPolicy, content: @Composable NoriaContext.(E) -> Unit) {
  DrawnPopupFocus.policies[this] = focusPolicy
  Box(Modifier.padding(4.dp)) { scope.content(this@toEditorPopup) }
}

/** An input fold of an editor's layout, by its [foldId]; deleting the entity unfolds it. */
interface EditorInputFoldEntity : EditorComponentEntity<DocumentComponent>, RetractableEntity {
  val foldId: Long get() = this[foldIdAttr]

  override fun onRetract(): RetractableEntity.Callback? {
    val layout = editor.layout ?: return null
    val id = foldId
    return RetractableEntity.Callback { if (layout.exists()) layout.removeFolds(this, listOf(id)) }
  }

  companion object : Mixin<EditorInputFoldEntity>(EditorInputFoldEntity::class, EditorComponentEntity) {
    val foldIdAttr = requiredValue("foldId", Long.serializer())
  }
}

/** A fold whose input is kept in an entity. */
interface EntityBasedInputFold : Fold {
  val entity: Entity
}

/**
 * The popup that shows this entity with [content], its composables seeing [scope] as their
 * plugin's scope: [place] (or [placeAbove], [buttonPlace]) only matter beside a drawn editor, which
 * the shell's render has not: there only its content shows.
 */
fun <E : EditorPopupEntity> E.toEditorPopup(
  scope: PluginScope,
  focusPolicy: PopupFocusPolicy,
  place: PopupPlace = PopupPlace.Bottom,
  placeAbove: ((androidx.compose.ui.unit.DpOffset, androidx.compose.ui.unit.DpSize) -> androidx.compose.ui.unit.DpOffset)? = null,
  buttonPlace: PopupPlace? = null,
  content: @Composable NoriaContext.(E) -> Unit,
): EditorPopup {
  val entity = this
  return EditorPopup(focusPolicy, place, placeAbove) {
    CompositionLocalProvider(LocalPluginScope provides scope) { Box(Modifier.padding(4.dp)) { content(entity) } }
  }
}


/** How bad a problem of a document is. */
enum class ProblemSeverity { Error, Warning, WeakWarning, AI }

/** A problem that an analysis found in a document. */
data class Problem(val id: Long, val description: String, val severity: ProblemSeverity)

/** The problems view of an editor: the problems it lists, with the row under its cursor. */
data class ProblemsViewEntity(override val eid: com.jetbrains.rhizomedb.EID) : com.jetbrains.rhizomedb.Entity {
  val editor: fleet.common.document.EditorEntity by editorAttr
  var filters: Set<ProblemSeverity> by filtersAttr
  var currentOffset: Long by currentOffsetAttr
  val applyPrimaryFix: Boolean by applyPrimaryFixAttr
  val closing: Boolean by closingAttr
  val directionChannel: kotlinx.coroutines.channels.Channel<noria.ui.components.list.Direction> by directionChannelAttr
  /** The id of the problem under the list's cursor; -1 for none. */
  val cursorKey: Long get() = this[cursorKeyAttr] ?: -1L
  val scrollCommand: noria.model.components.ListScrollCommand? by scrollCommandAttr
  var selectedProblemId: Long? by selectedProblemIdAttr

  companion object : com.jetbrains.rhizomedb.EntityType<ProblemsViewEntity>(ProblemsViewEntity::class, ::ProblemsViewEntity) {
    val editorAttr = requiredRef<fleet.common.document.EditorEntity>("editor", com.jetbrains.rhizomedb.RefFlags.CASCADE_DELETE_BY)
    @get:JvmName("editorAttrAlias") val EditorAttr get() = editorAttr
    val filtersAttr = requiredTransient<Set<ProblemSeverity>>("filters")
    val currentOffsetAttr = requiredTransient<Long>("currentOffset")
    val applyPrimaryFixAttr = requiredTransient<Boolean>("applyPrimaryFix")
    val closingAttr = requiredTransient<Boolean>("closing")
    val directionChannelAttr = requiredTransient<kotlinx.coroutines.channels.Channel<noria.ui.components.list.Direction>>("directionChannel")
    val cursorKeyAttr = optionalTransient<Long>("cursorKey")
    val scrollCommandAttr = optionalTransient<noria.model.components.ListScrollCommand>("scrollCommand")
    val selectedProblemIdAttr = optionalTransient<Long>("selectedProblemId")

    /** Whether the problems view offers the analysis options (while an analysis runs). */
    fun showAnalysisOptions(show: Boolean) = fleet.common.document.EditorViewUpdate("problemsView.showAnalysisOptions", show)

    /** Keeps that the problems view was opened last. */
    fun saveLastOpened() = fleet.common.document.EditorViewUpdate("problemsView.lastOpened", System.currentTimeMillis())
  }
}

/** The usage-statistics events of the problems view. */
object ProblemsViewReports {
  val openedEvent = fleet.common.UsageEvent("problems.view", "opened")
  val closedEvent = fleet.common.UsageEvent("problems.view", "closed")
}

/** Closes the popups of [editor]. */
fun closeAllPopups(changeScope: ChangeScope, editor: fleet.common.document.EditorEntity) = changeScope.closeAllPopupsExcept(editor) { false }

@JvmName("closeAllPopupsIn")
fun ChangeScope.closeAllPopups(editor: fleet.common.document.EditorEntity) = closeAllPopups(this, editor)

/** Closes the popups of [editor] but those that [except] keeps. */
fun ChangeScope.closeAllPopupsExcept(editor: fleet.common.document.EditorEntity, except: (EditorPopupEntity) -> Boolean) {
  for (popup in com.jetbrains.rhizomedb.entities(EditorComponentEntity.editorAttr, editor).filterIsInstance<EditorPopupEntity>()) {
    if (popup.exists() && !except(popup)) popup.close(this)
  }
}

/** Closes the tooltips of [editor]. */
fun ChangeScope.closeAllTooltips(editor: fleet.common.document.EditorEntity) =
  closeAllPopupsExcept(editor) { it !is EditorTooltip }

@JvmName("closeAllTooltipsIn")
fun closeAllTooltips(changeScope: ChangeScope, editor: fleet.common.document.EditorEntity) = changeScope.closeAllTooltips(editor)

/** Shows [text] in a notification at [offset] of [editor] (the shell prints it with the notifications). */
fun ChangeScope.showEditorNotification(editor: fleet.common.document.EditorEntity, offset: Long, point: androidx.compose.ui.unit.DpOffset?, text: String) {
  fleet.frontend.notifications.Notifications.shown.add(
    fleet.frontend.notifications.Notification(EditorNotifications.category, "${editor.document.file.path.substringAfterLast('/')}:$offset",
                                              fleet.frontend.notifications.NotificationIcon.info, text, null))
}

object EditorNotifications {
  val category = fleet.frontend.notifications.NotificationCategory(fleet.frontend.notifications.NotificationCategoryId("editor"), "Editor")
}

/** A popup that shows while the pointer rests on something. */
interface EditorTooltip : EditorPopupEntity {
  companion object : Mixin<EditorTooltip>(EditorTooltip::class, EditorPopupEntity)
}

/** Whether the problems view of the editor is open (and not closing). */
fun fleet.common.document.EditorEntity.isProblemsViewOpen(): Boolean =
  com.jetbrains.rhizomedb.entity(ProblemsViewEntity.editorAttr, this)?.let { it.exists() && !it.closing } ?: false

/** Marks the problems view of [editor] as closing: it goes once its closing is drawn. */
fun ChangeScope.closeProblemsView(editor: fleet.common.document.EditorEntity) {
  com.jetbrains.rhizomedb.entity(ProblemsViewEntity.editorAttr, editor)?.takeIf { it.exists() }?.let { set(it, ProblemsViewEntity.closingAttr, true) }
}

/**
 * The popup that shows this entity with [window] where [shouldShowPopup]: [popupPlace] (over
 * everything where [showOnTop]) and [horizontalOffset] (the shift to the right, in pixels) only
 * matter beside a drawn editor, which the shell's render has not: there only its content shows.
 */
fun <E : EditorPopupEntity> E.toEditorPopup(
  scope: PluginScope,
  focusPolicy: PopupFocusPolicy,
  popupPlace: PopupPlace,
  showOnTop: Boolean,
  shouldShowPopup: Boolean,
  window: @Composable NoriaContext.(E, Any?) -> Unit,
  horizontalOffset: @Composable NoriaContext.() -> Float,
): EditorPopup {
  val entity = this
  return EditorPopup(focusPolicy, popupPlace) {
    if (shouldShowPopup) CompositionLocalProvider(LocalPluginScope provides scope) { Box(Modifier.padding(4.dp)) { window(entity, null) } }
  }
}
