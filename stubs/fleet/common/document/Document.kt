/* Stand-in for the host's documents (fleet.common.document), continued: refactoring undo groups and local anchors. */
package fleet.common.document

import andel.undo.UndoGroupKey

/** The undo group of one step of a refactoring session; undoing it undoes the session's step in every document. */
data class RefactoringUndoGroupKey(val sessionId: String, val name: String) : UndoGroupKey

/** Closes a rename session: its [undoItems] become one undo group. */
data class RenameEndUndoGroupKey(val sessionId: String, val undoItems: List<UndoGroup>) : UndoGroupKey

/** An anchor of the local client's document. */
typealias LocalAnchor = AnchorEntity

val RangeMarkerEntity.textRange: andel.text.TextRange get() = range
