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
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.currentDb
import com.jetbrains.rhizomedb.entities
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.frontend.InlayRenderer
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

/** The inlays of [editor]'s document that a renderer draws, by offset. */
@Suppress("UNCHECKED_CAST")
internal fun inlaysOf(editor: EditorEntity, renderers: List<InlayRenderer<*>>): List<Triple<Long, Inlay, InlayRenderer<Any>>> =
  entities(DocumentComponentEntity.documentAttr, editor.document).filterIsInstance<DocumentMarkupEntity>()
    .flatMap { it.inlays?.asIterable() ?: emptyList() }
    .mapNotNull { interval -> renderers.firstOrNull { it.type.isInstance(interval.data) }?.let { Triple(interval.from, interval.data, it as InlayRenderer<Any>) } }
    .sortedBy { it.first }

/** The drawing of one editor's popups; it stays composed from one render to the next, so the popups keep their state. */
class Drawing(val editor: EditorEntity?, private val scene: ImageComposeScene, private val version: MutableState<Long>) {
  fun save(file: File) {
    file.writeBytes(scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
  }

  @OptIn(ExperimentalComposeUiApi::class)
  fun press(x: Float, y: Float) {
    scene.sendPointerEvent(PointerEventType.Press, Offset(x, y))
    scene.sendPointerEvent(PointerEventType.Release, Offset(x, y))
  }

  /** Draws again with the current database and views: popups opened since then join the drawing, closed ones leave it. */
  fun refresh() {
    version.value = version.value + 1
    scene.render()
  }

  fun close() = scene.close()
}

/**
 * Draws the popups, then the [parts] (folds, postlines), then each line of the text that holds
 * [inlays] with its inlays in place, then the open [views]; the texts they show go to [texts]. The
 * drawing stays composed: [Drawing.refresh] draws it again with the current database, and each
 * popup keeps its UI state while it stays open.
 */
internal fun draw(
  editor: EditorEntity?,
  popups: () -> List<Pair<Entity, EntityRenderer<Entity>?>>,
  context: ActionContext,
  pluginScope: PluginScope,
  parts: () -> List<@Composable NoriaContext.() -> Unit> = { emptyList() },
  texts: MutableList<String>? = null,
  inlays: () -> List<Triple<Long, Inlay, InlayRenderer<Any>>> = { emptyList() },
  views: @Composable () -> Unit = {},
): Drawing {
  val noria = NoriaContext(context)
  val version = mutableStateOf(0L)
  val scene = ImageComposeScene(800, 600) {
    val current = version.value
    CompositionLocalProvider(LocalNoriaContext provides noria, LocalPluginScope provides pluginScope, LocalShownTexts provides texts) {
      Column(Modifier.background(Color.White).padding(8.dp)) {
        for ((popup, renderer) in popups()) key(popup) { renderer?.render?.invoke(noria, popup) }
        key(current) {
          for (part in parts()) part(noria)
          val text = editor?.document?.text?.toString() ?: ""
          for ((lineStart, lineInlays) in inlays().groupBy { (offset, _, _) -> text.lastIndexOf('\n', offset.toInt() - 1) + 1 }) {
            val lineEnd = text.indexOf('\n', lineStart).let { if (it < 0) text.length else it }
            Row {
              var from = lineStart
              for ((offset, inlay, renderer) in lineInlays) {
                BasicText(text.substring(from, offset.toInt()))
                renderer.render(noria, inlay)
                from = offset.toInt()
              }
              BasicText(text.substring(from, lineEnd))
            }
          }
          views()
        }
      }
    }
  }
  scene.render()
  return Drawing(editor, scene, version)
}
