/*
 * Stand-in for the host's undo grouping keys (andel.undo): a command's attributes name the group
 * that its edits join; the undo log lists every group made, undos included, by reference.
 */
package andel.undo

interface UndoGroupKey {
  fun toAttributes(): UndoGroupAttributes = UndoGroupAttributes(this)
}

/** One attribute of an undo group. */
class UndoGroupAttribute(val name: String) {
  override fun toString(): String = name
}

/** The attributes of an undo group, by attribute. */
data class UndoGroupAttributes(val map: Map<UndoGroupAttribute, Any?>) {
  constructor(key: UndoGroupKey) : this(mapOf(groupKey to key))

  /** The key of the group that the edits join. */
  val key: UndoGroupKey? get() = map[groupKey] as? UndoGroupKey

  fun with(attribute: UndoGroupAttribute, value: Any?): UndoGroupAttributes = UndoGroupAttributes(map + (attribute to value))

  companion object {
    val groupKey = UndoGroupAttribute("key")
    val description = UndoGroupAttribute("description")
    /** On an undo's group: the references of the groups that it undid. */
    val undo = UndoGroupAttribute("undo")
    val blockClose = UndoGroupAttribute("blockClose")
    /** Groups with one merge key that follow each other make one undo step. */
    val mergeKey = UndoGroupAttribute("mergeKey")
    /** The refactoring session (a quick fix's popup) that made the group. */
    val refactoringSession = UndoGroupAttribute("refactoringSession")
    /** Whether the group shows in the log of the user's edits. */
    val includeIntoLog = UndoGroupAttribute("includeIntoLog")

    fun with(attribute: UndoGroupAttribute, value: Any?): UndoGroupAttributes = UndoGroupAttributes(mapOf(attribute to value))
  }
}

/** A key that closes a block of undo groups. */
interface UndoBlockEnd : UndoGroupKey {
  val otherBlockElements: List<UndoGroupReference>
}

/** Where a group stands in a document's undo log. */
data class UndoGroupReference(val index: Long)

/** A group of the undo log with its attributes. */
data class DocumentUndoGroup(val attributes: UndoGroupAttributes)

data class CustomIndexedValue<I, V>(val index: I, val value: V)

object TypeUndoGroupKey : UndoGroupKey {
  override fun toAttributes(): UndoGroupAttributes = UndoGroupAttributes(this)
}

/** The undo group of an edit that names none of its own. */
object DefaultUndoGroupKey : UndoGroupKey
