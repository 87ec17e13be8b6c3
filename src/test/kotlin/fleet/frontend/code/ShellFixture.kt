package fleet.frontend.code

import fleet.shell.Shell
import java.io.File
import kotlin.io.path.createTempDirectory

/** A shell with [text] open as a file named [name]. */
fun shellOn(text: String, name: String = "Main.kt"): Shell {
  val file = File(createTempDirectory().toFile(), name).apply { writeText(text) }
  return Shell().apply { run("open ${file.path}") }
}

/** What `show` printed less the named markup layers (the daemon's analysis of the open files, the usages under the caret). */
fun String.withoutMarkupLayers(): String =
  lines().filterNot { it.startsWith("markup ") || it.startsWith("  ") && (it.startsWith("  highlight ") || it.startsWith("  problem ") || it.startsWith("  inlay ") || it.startsWith("  interline ") || it.startsWith("  postline ")) }
    .joinToString("\n")
