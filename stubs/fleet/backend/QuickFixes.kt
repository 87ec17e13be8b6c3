/*
 * Stand-in for the language backend's quick fixes: the fixes of the daemon's own problems over a
 * range of a document, each with the edit it makes. An unclosed bracket gets its closing bracket
 * (at the end of its line; a brace on a line of its own at the end), an unexpected one is removed,
 * a `TODO` comment is removed, and a `val` that nothing uses is removed or kept with a comment: that
 * fix asks for its settings through a dialog (the comment's style, its text, whether it is a TODO).
 */
package fleet.backend

import andel.text.TextRange
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.DocumentEntity
import fleet.common.document.timestamp
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.daemon.DaemonApi.DialogSetting
import fleet.protocol.code.daemon.DaemonApi.QuickFixType

/** A fix of one problem: its type, its name and the text it makes of the document's text with the dialogs' settings. */
private class BackendFix(val type: QuickFixType, val name: String, val priority: Int, val dialogs: List<DaemonApi.DialogInfo> = emptyList(),
                         val newText: (text: String, dialogs: List<DaemonApi.DialogInfo>) -> String)


private val commentStyles = listOf("// line comment", "/* block comment */")

/** The dialog of "Keep with a comment": its settings as the backend offers them first. */
private fun keepDialog(name: String) = DaemonApi.DialogInfo(
  "Keep '$name' with a comment above it",
  listOf(DialogSetting.SideChoice("Comment style", commentStyles, 0),
         DialogSetting.TextField("Comment", "unused"),
         DialogSetting.Checkbox("Mark as TODO", false)))

/** The fixes of the problem [markup] of [text]. */
private fun fixesOf(markup: DaemonApi.Highlight.Markup, text: String): List<BackendFix> {
  val start = markup.textRangeStart
  val message = markup.tooltipText.orEmpty()
  return when (markup.key) {
    "error" -> {
      val bracket = text[start]
      val closing = mapOf('(' to ')', '[' to ']', '{' to '}')[bracket]
      if (message.startsWith("Unclosed") && closing != null) listOf(BackendFix(QuickFixType.ErrorFix, "Insert missing '$closing'", 10) { old, _ ->
        if (bracket == '{') old.trimEnd('\n') + "\n}\n"
        else lineEnd(old, start).let { end -> old.substring(0, end) + closing + old.substring(end) }
      })
      else listOf(BackendFix(QuickFixType.ErrorFix, "Remove unexpected '$bracket'", 10) { old, _ -> old.removeRange(start, start + 1) })
    }
    "todo" -> listOf(BackendFix(QuickFixType.InspectionFix, "Remove TODO comment", 5) { old, _ ->
      val comment = old.lastIndexOf("//", start)
      val lineStart = lineStart(old, comment)
      if (old.substring(lineStart, comment).isBlank()) old.removeRange(lineStart, minOf(lineEnd(old, comment) + 1, old.length))
      else old.removeRange(comment, lineEnd(old, comment)).let { it.substring(0, comment).trimEnd(' ', '\t') + it.substring(comment) }
    })
    "unused" -> {
      val name = text.substring(start, markup.textRangeEnd)
      val lineStart = lineStart(text, start)
      val indent = text.substring(lineStart).takeWhile { it == ' ' || it == '\t' }
      listOf(
        BackendFix(QuickFixType.InspectionFix, "Remove variable '$name'", 5) { old, _ ->
          old.removeRange(lineStart, minOf(lineEnd(old, start) + 1, old.length))
        },
        BackendFix(QuickFixType.InspectionFix, "Keep '$name' with a comment", 1, listOf(keepDialog(name))) { old, dialogs ->
          val settings = dialogs.single().settings
          val block = (settings[0] as DialogSetting.SideChoice).value == 1
          val comment = (settings[1] as DialogSetting.TextField).value
          val todo = if ((settings[2] as DialogSetting.Checkbox).value) "TODO " else ""
          val line = if (block) "/* $todo$comment */" else "// $todo$comment"
          old.substring(0, lineStart) + indent + line + "\n" + old.substring(lineStart)
        })
    }
    else -> emptyList()
  }
}

/** The fixes of the problems of [document] that touch [range]. */
private fun fixesAt(document: DocumentEntity, range: TextRange): List<BackendFix> {
  val text = document.text.toString()
  return analyze(document, DaemonApi.DaemonSettings(semanticHighlighting = false, renderRunInGutter = false, showDeclarationUsages = false))
    .filterIsInstance<DaemonApi.Highlight.Markup>()
    .filter { it.textRangeStart <= range.end && range.start <= it.textRangeEnd }
    .flatMap { fixesOf(it, text) }
}

internal fun quickFixesOf(document: DocumentEntity, range: TextRange, types: Set<QuickFixType>): List<DaemonApi.QuickFix> =
  fixesAt(document, range).filter { it.type in types }.map { DaemonApi.QuickFix(it.name, it.priority) }

/**
 * The edit that [quickFix] makes with [dialogs]; with no dialogs it asks for its own (with their
 * first settings) and makes the edit they give.
 */
internal fun applyQuickFixOf(document: DocumentEntity, range: TextRange, quickFix: DaemonApi.QuickFix, dialogs: List<DaemonApi.DialogInfo>): DaemonApi.QuickFixResponse {
  val fix = fixesAt(document, range).firstOrNull { it.name == quickFix.name }
            ?: return DaemonApi.QuickFixResponse(listOf(DaemonApi.EditorHint("'${quickFix.name}' is no longer available")))
  val settings = if (dialogs.size == fix.dialogs.size && dialogs.isNotEmpty()) dialogs else fix.dialogs
  val old = document.text.toString()
  val edit = DaemonApi.DocumentEdit(document.file, VersionedOperation(document.timestamp, textDiff(old, fix.newText(old, settings))))
  return DaemonApi.QuickFixResponse(listOf(edit), settings)
}
