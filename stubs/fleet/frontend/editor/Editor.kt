/*
 * Stand-in for the host's editor frontend (fleet.frontend.editor): carets of an editor, shared
 * indent settings, and sagas that the editor cancels (on Escape, or on typing where asked).
 */
package fleet.frontend.editor

import andel.editor.MultiCaret
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.get
import fleet.common.document.EditorEntity
import fleet.common.settings.SettingsKey
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

val EditorEntity.multiCaret: MultiCaret get() = this[EditorEntity.CaretsAttr]

@Serializable
enum class EditorIndentStyle { Spaces, Tabs }

object SharedEditorSettingsKeys {
  val tabSize = SettingsKey("editor.tabSize", 4, Int.serializer())
  val indentStyle = SettingsKey("editor.indentStyle", EditorIndentStyle.Spaces, EditorIndentStyle.serializer())
}

/** The media types whose indent an .editorconfig sets; the stand-in reads none. */
fun editorConfigDefaults(): Map<String, Int> = emptyMap()

class EditorCancellableSaga(val editor: EditorEntity, val job: Job, val cancelOnTyping: Boolean)

object EditorSagas {
  val registered: MutableList<EditorCancellableSaga> = java.util.Collections.synchronizedList(mutableListOf())

  /** Cancels the sagas of [editor]; [typing] cancels only those registered to stop on typing. */
  fun cancel(editor: EditorEntity, typing: Boolean) {
    registered.filter { it.editor == editor && (!typing || it.cancelOnTyping) }.forEach {
      it.job.cancel()
      registered.remove(it)
    }
  }
}

/** Registers the calling coroutine as one that the editor cancels. */
suspend fun registerAsEditorCancellableSaga(editor: EditorEntity, cancelOnTyping: Boolean = true): EditorCancellableSaga {
  val job = currentCoroutineContext()[Job]!!
  val saga = EditorCancellableSaga(editor, job, cancelOnTyping)
  EditorSagas.registered.add(saga)
  job.invokeOnCompletion { EditorSagas.registered.remove(saga) }
  return saga
}

/** A change of an editor's state (carets, selections) made in one transaction. */
interface EditorMutation {
  fun mutate(changeScope: com.jetbrains.rhizomedb.ChangeScope, editor: EditorEntity)
}

/** The editor's model as the frontend's components see it. */
class EditorModel(val entity: EditorEntity) {
  /** Applies [mutation] in a transaction on the kernel; the job ends when it is applied. */
  fun mutate(mutation: EditorMutation): Job =
    kotlinx.coroutines.CoroutineScope(fleet.kernel.kernelDispatcher).launch { fleet.kernel.change { mutation.mutate(this, entity) } }
}

fun EditorEntity.asEditor(readOnly: Boolean): EditorModel = EditorModel(this)

/** The editors that the shell opens are all shared with the backend. */
val EditorEntity.isShared: Boolean get() = exists()

@JvmName("isSharedEditor")
fun EditorEntity.isShared(): Boolean = isShared
