/*
 * The shell's drawing: the focused editor's popups, each through the renderer that the plugin
 * registered for its type, its folds and postlines, the lines that hold inlays (each inlay through
 * its renderer), then the open views.
 */
package fleet.shell

import andel.lines.Inlay
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.currentDb
import com.jetbrains.rhizomedb.entities
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.frontend.LocalPluginScope
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.components.EntityRenderer
import fleet.kernel.plugins.PluginScope
import noria.LocalNoriaContext
import noria.LocalShownTexts
import noria.NoriaContext
import noria.model.ActionContext
import org.jetbrains.skia.EncodedImageFormat
import java.io.File

/** The popups of [editor] with the renderers of their types. */
@Suppress("UNCHECKED_CAST")
internal fun popupsOf(editor: EditorEntity, renderers: List<EntityRenderer<*>>): List<Pair<Entity, EntityRenderer<Entity>?>> =
  EditorPopupEntity.all().filter { it.editor == editor }.map { popup ->
    val type = currentDb().typeOf(popup.eid)
    popup to renderers.firstOrNull { it.type === type } as EntityRenderer<Entity>?
  }

/** The drawing of one editor's popups; it stays composed from one render to the next, so the popups keep their state. */
class Drawing(val editor: EditorEntity?, private val scene: ImageComposeScene, private val version: MutableState<Long>) {
  /** When the drawing began: each frame is drawn at the time since, so animations run their course. */
  private val start = System.nanoTime()

  fun save(file: File) {
    file.writeBytes(scene.render(System.nanoTime() - start).encodeToData(EncodedImageFormat.PNG)!!.bytes)
  }

  @OptIn(ExperimentalComposeUiApi::class)
  fun press(x: Float, y: Float, secondary: Boolean = false) {
    // a click of the mouse's primary button, or of its secondary one (a right click)
    val button = if (secondary) PointerButton.Secondary else PointerButton.Primary
    scene.sendPointerEvent(PointerEventType.Press, Offset(x, y), buttons = PointerButtons(isPrimaryPressed = !secondary, isSecondaryPressed = secondary), button = button)
    scene.sendPointerEvent(PointerEventType.Release, Offset(x, y), buttons = PointerButtons(), button = button)
  }

  /** Draws again with the current database and views: popups opened since then join the drawing, closed ones leave it. */
  fun refresh() {
    version.value = version.value + 1
    scene.render(System.nanoTime() - start)
  }

  fun close() = scene.close()
}

/**
 * Draws the popups, then the [parts] (folds, postlines), then the open [views], then the parts of the
 * document's markup [layers] (inlays, interlines, postlines); each part keeps its UI state while its
 * key stays. The texts they
 * show go to [texts]. The drawing stays composed: [Drawing.refresh] draws it again with the
 * current database, and each popup keeps its UI state while it stays open.
 */
internal fun draw(
  editor: EditorEntity?,
  popups: () -> List<Pair<Entity, EntityRenderer<Entity>?>>,
  context: ActionContext,
  pluginScope: PluginScope,
  parts: () -> List<Pair<Any, @Composable NoriaContext.() -> Unit>> = { emptyList() },
  texts: MutableList<String>? = null,
  views: @Composable () -> Unit = {},
  layers: () -> List<Pair<Any, @Composable NoriaContext.() -> Unit>> = { emptyList() },
): Drawing {
  val noria = NoriaContext(context)
  val version = mutableStateOf(0L)
  val scene = ImageComposeScene(800, 600) {
    val current = version.value
    CompositionLocalProvider(LocalNoriaContext provides noria, LocalPluginScope provides pluginScope, LocalShownTexts provides texts) {
      Column(Modifier.background(Color.White).padding(8.dp)) {
        for ((popup, renderer) in popups()) key(popup) { renderer?.render?.invoke(noria, popup) }
        for ((partKey, part) in parts()) key(partKey) { part(noria) }
        key(current) {
          views()
        }
        for ((partKey, part) in layers()) key(partKey) { part(noria) }
      }
    }
  }
  scene.render()
  return Drawing(editor, scene, version)
}
