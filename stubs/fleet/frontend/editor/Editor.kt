/*
 * Stand-in for the host's editor frontend (fleet.frontend.editor): carets of an editor, shared
 * indent settings, sagas that the editor cancels (on Escape, or on typing where asked), and the
 * committing of document components.
 */
package fleet.frontend.editor

import andel.editor.MultiCaret
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DbHolder
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.get
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.common.settings.SettingsKey
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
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

@JvmName("multiCaretOf")
fun EditorEntity.getMultiCaret(): MultiCaret = multiCaret

/**
 * The editors' side of document components: once a new component entity stands in a version, the
 * host asks it for its component and commits that (its onCommit runs). Runs until cancelled.
 */
suspend fun commitDocumentComponents() {
  val committed = HashSet<Int>()
  DbHolder.current.collect { db ->
    val fresh = asOf(db) { DocumentComponentEntity.all() }.filter { committed.add(it.eid) }
    for (component in fresh) {
      if (asOf(DbHolder.current.value) { component.exists() }) ChangeScope.transact { component.asComponent(this) }.onCommit()
    }
  }
}
