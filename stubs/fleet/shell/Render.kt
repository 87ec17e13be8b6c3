/*
 * The shell's drawing: the focused editor's popups, each through the renderer that the plugin
 * registered for its type, and the lines that hold inlays, each inlay through its renderer.
 */
package fleet.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.currentDb
import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.components.EntityRenderer
import noria.NoriaContext
import noria.model.ActionContext
import org.jetbrains.skia.EncodedImageFormat
import java.io.File
import andel.lines.Inlay
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.rhizomedb.entities
import fleet.common.document.DocumentComponentEntity
import fleet.frontend.InlayRenderer
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.localPluginScope
import fleet.kernel.plugins.PluginScope
import noria.model.Action
import noria.ui.core.LocalContextActions

/** The popups of [editor] with the renderers of their types. */
@Suppress("UNCHECKED_CAST")
internal fun popupsOf(editor: EditorEntity, renderers: List<EntityRenderer<*>>): List<Pair<Entity, EntityRenderer<Entity>?>> =
  EditorPopupEntity.all().filter { it.editor == editor }.map { popup ->
    val type = currentDb().typeOf(popup.eid)
    popup to renderers.firstOrNull { it.type === type } as EntityRenderer<Entity>?
  }

class Drawing(private val scene: ImageComposeScene, val contextActions: List<Action>) {
  fun save(file: File) {
    file.writeBytes(scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
  }

  @OptIn(ExperimentalComposeUiApi::class)
  fun press(x: Float, y: Float) {
    scene.sendPointerEvent(PointerEventType.Press, Offset(x, y))
    scene.sendPointerEvent(PointerEventType.Release, Offset(x, y))
    scene.render()
  }

  fun close() = scene.close()
}

/** The inlays of [editor]'s document that a renderer draws, by offset. */
@Suppress("UNCHECKED_CAST")
internal fun inlaysOf(editor: EditorEntity, renderers: List<InlayRenderer<*>>): List<Triple<Long, Inlay, InlayRenderer<Any>>> =
  entities(DocumentComponentEntity.documentAttr, editor.document).filterIsInstance<DocumentMarkupEntity>()
    .flatMap { it.inlays?.asIterable() ?: emptyList() }
    .mapNotNull { interval -> renderers.firstOrNull { it.type.isInstance(interval.data) }?.let { Triple(interval.from, interval.data, it as InlayRenderer<Any>) } }
    .sortedBy { it.first }

/** Draws the popups, then each line of [text] that holds inlays with its inlays in place; the popups' context actions are collected. */
internal fun draw(popups: List<Pair<Entity, EntityRenderer<Entity>?>>, context: ActionContext, pluginScope: PluginScope,
                  inlays: List<Triple<Long, Inlay, InlayRenderer<Any>>> = emptyList(), text: String = ""): Drawing {
  val noria = NoriaContext(context)
  val offered = mutableListOf<Action>()
  val lines = inlays.groupBy { (offset, _, _) -> text.lastIndexOf('\n', offset.toInt() - 1) + 1 }
  val scene = ImageComposeScene(800, 600) {
    CompositionLocalProvider(localPluginScope provides pluginScope, LocalContextActions provides offered) {
      Column(Modifier.background(Color.White).padding(8.dp)) {
        for ((popup, renderer) in popups) renderer?.render?.invoke(noria, popup)
        for ((lineStart, lineInlays) in lines) {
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
      }
    }
  }
  scene.render()
  return Drawing(scene, offered)
}
