package fleet.frontend.code

import fleet.shell.Shell
import java.io.File
import kotlin.io.path.createTempDirectory

/** A shell with [text] open as a file named [name]. */
fun shellOn(text: String, name: String = "Main.kt"): Shell {
  val file = File(createTempDirectory().toFile(), name).apply { writeText(text) }
  return Shell().apply { run("open ${file.path}") }
}
