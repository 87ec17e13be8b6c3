/*
 * Stand-in for the host's operational-transformation layer (andel.operation): an operation is a
 * sequence of retains, deletes and inserts spanning the whole text; compose, transform and
 * captures of offsets, ranges and operations against a document version.
 */
package andel.operation

import andel.editor.Document
import andel.editor.EditLog
import andel.text.TextRange

sealed class Op {
  data class Retain(val len: Long) : Op()
  data class Insert(val text: String) : Op()
  data class Delete(val text: String) : Op()
}

private val Op.inLen: Long get() = when (this) { is Op.Retain -> len; is Op.Delete -> text.length.toLong(); is Op.Insert -> 0 }

/** The text past the last piece is kept as it is. */
data class Operation(val ops: List<Op>) {
  val isEmpty: Boolean get() = ops.all { it is Op.Retain }

  fun apply(text: String): String {
    val out = StringBuilder()
    var pos = 0
    for (op in ops) when (op) {
      is Op.Retain -> { out.append(text, pos, pos + op.len.toInt()); pos += op.len.toInt() }
      is Op.Delete -> {
        require(text.regionMatches(pos, op.text, 0, op.text.length)) { "operation does not fit the text" }
        pos += op.text.length
      }
      is Op.Insert -> out.append(op.text)
    }
    require(pos <= text.length) { "operation spans $pos chars, text has ${text.length}" }
    return out.append(text, pos, text.length).toString()
  }

  fun invert(): Operation = Operation(ops.map {
    when (it) { is Op.Insert -> Op.Delete(it.text); is Op.Delete -> Op.Insert(it.text); is Op.Retain -> it }
  })

  companion object {
    fun empty(): Operation = Operation(emptyList())
  }
}

enum class Sticky { LEFT, RIGHT }

/** Merges neighbours of one kind and drops empty pieces; an insert goes before a delete at one place. */
fun normalizeHard(operation: Operation): Operation {
  val out = ArrayList<Op>()
  fun push(op: Op) {
    val last = out.lastOrNull()
    when {
      op is Op.Retain && op.len == 0L || op is Op.Insert && op.text.isEmpty() || op is Op.Delete && op.text.isEmpty() -> {}
      op is Op.Retain && last is Op.Retain -> out[out.lastIndex] = Op.Retain(last.len + op.len)
      op is Op.Insert && last is Op.Insert -> out[out.lastIndex] = Op.Insert(last.text + op.text)
      op is Op.Delete && last is Op.Delete -> out[out.lastIndex] = Op.Delete(last.text + op.text)
      op is Op.Insert && last is Op.Delete -> { out.removeAt(out.lastIndex); push(op); push(last) }
      else -> out.add(op)
    }
  }
  operation.ops.forEach(::push)
  return Operation(out)
}

/** Splits the pieces so that the walk can take [n] chars of the input (or output) at a time. */
private class Cursor(ops: List<Op>) {
  private val queue = ArrayDeque(ops)
  fun peek(): Op? = queue.firstOrNull()
  fun take(): Op = queue.removeFirst()
  fun takePart(n: Long): Op {
    val op = queue.removeFirst()
    val (head, tail) = when (op) {
      is Op.Retain -> Op.Retain(n) to Op.Retain(op.len - n)
      is Op.Delete -> Op.Delete(op.text.take(n.toInt())) to Op.Delete(op.text.drop(n.toInt()))
      is Op.Insert -> Op.Insert(op.text.take(n.toInt())) to Op.Insert(op.text.drop(n.toInt()))
    }
    if (head.size() < op.size()) queue.addFirst(tail)
    return head
  }
}

private fun Op.size(): Long = when (this) { is Op.Retain -> len; is Op.Delete -> text.length.toLong(); is Op.Insert -> text.length.toLong() }

/** The operation that does this, then [other] on its result. */
fun Operation.compose(other: Operation): Operation {
  if (ops.isEmpty()) return other
  if (other.ops.isEmpty()) return this
  val a = Cursor(ops)
  val b = Cursor(other.ops)
  val out = ArrayList<Op>()
  while (true) {
    val x = a.peek()
    val y = b.peek()
    when {
      x == null && y == null -> break
      x is Op.Delete -> out.add(a.take())
      y is Op.Insert -> out.add(b.take())
      x == null || y == null -> out.add(if (x == null) b.take() else a.take())
      else -> {
        val n = minOf(x.size(), y.size())
        val xa = a.takePart(n)
        val yb = b.takePart(n)
        when {
          yb is Op.Delete && xa is Op.Retain -> out.add(yb)
          yb is Op.Delete && xa is Op.Insert -> {}
          yb is Op.Retain -> out.add(xa)
          else -> error("unexpected pair $xa $yb")
        }
      }
    }
  }
  return normalizeHard(Operation(out))
}

fun composeAll(operations: Collection<Operation>): Operation =
  operations.fold(Operation.empty()) { acc, op -> acc.compose(op) }

/**
 * Both operations apply to one text; returns this operation moved past [other], so that it applies
 * after [other]. Where both insert at one place, [sticky] LEFT puts this one's insert first.
 */
fun Operation.transform(other: Operation, sticky: Sticky = Sticky.RIGHT): Operation {
  if (other.ops.isEmpty()) return this
  if (ops.isEmpty()) return this
  val a = Cursor(ops)
  val b = Cursor(other.ops)
  val out = ArrayList<Op>()
  while (true) {
    val x = a.peek()
    val y = b.peek()
    when {
      x == null && y == null -> break
      x is Op.Insert && (sticky == Sticky.LEFT || y !is Op.Insert) -> out.add(a.take())
      y is Op.Insert -> { out.add(Op.Retain(y.text.length.toLong())); b.take() }
      x is Op.Insert -> out.add(a.take())
      y == null -> out.add(a.take())
      x == null -> b.take()
      else -> {
        val n = minOf(x.size(), y.size())
        val xa = a.takePart(n)
        val yb = b.takePart(n)
        when {
          yb is Op.Delete -> {}
          else -> out.add(xa)
        }
      }
    }
  }
  return normalizeHard(Operation(out))
}

/** Where [offset] ends up after [operation]; at an insert, RIGHT moves past it. */
fun transformOnto(offset: Long, operation: Operation, sticky: Sticky): Long {
  var pos = 0L
  var shift = 0L
  for (op in operation.ops) {
    when (op) {
      is Op.Retain -> { if (offset < pos + op.len) return offset + shift; pos += op.len }
      is Op.Insert -> if (offset > pos || offset == pos && sticky == Sticky.RIGHT) shift += op.text.length
      is Op.Delete -> {
        val len = op.text.length
        if (offset < pos + len) return pos + shift
        pos += len; shift -= len
      }
    }
  }
  return offset + shift
}

fun TextRange.transformOnto(operation: Operation, sticky: Sticky): TextRange {
  val s = transformOnto(start, operation, if (isEmpty()) sticky else Sticky.RIGHT)
  val e = transformOnto(end, operation, if (isEmpty()) sticky else Sticky.LEFT)
  return TextRange(s, maxOf(s, e))
}

/** The edits of [edits] made after [base], as one operation. */
fun bridge(base: Document, edits: EditLog): Operation = edits.since(base.timestamp)

data class CapturedOffset(val base: Document, val offset: Long) {
  /** [offset] at the version that [edits] lead to. */
  constructor(offset: Long, edits: EditLog) : this(andel.editor.DocumentSnapshot(andel.text.Text(""), edits.version, edits), offset)

  fun rebase(document: Document): Long = transformOnto(offset, bridge(base, document.edits), Sticky.RIGHT)
}

/** The offset moved onto the document's current version, null where the document's log does not reach back to it. */
fun CapturedOffset.rebaseOrNull(to: Document, bias: Sticky = Sticky.RIGHT): Long? =
  if (base.timestamp > to.edits.version) null else transformOnto(offset, bridge(base, to.edits), bias)

@JvmName("rebaseOffsetOrNull")
fun rebaseOrNull(offset: CapturedOffset, to: Document, bias: Sticky = Sticky.RIGHT): Long? = offset.rebaseOrNull(to, bias)

/** [operation], made against the version [timestamp] of [document]. */
fun captureOperation(document: Document, operation: Operation, timestamp: Long): CapturedOperation =
  CapturedOperation(andel.editor.DocumentSnapshot(document.text, timestamp, document.edits), operation)

/** Applies the captured operation, moved onto the document's current text. */
fun applyDiff(document: andel.editor.MutableDocument, captured: CapturedOperation) {
  document.edit(rebase(captured, document))
}

data class CapturedTextRange(val base: Document, val range: TextRange) {
  /** [range] at the version that [edits] lead to. */
  constructor(range: TextRange, edits: EditLog) : this(andel.editor.DocumentSnapshot(andel.text.Text(""), edits.version, edits), range)

  fun rebase(document: Document, sticky: Sticky = Sticky.RIGHT): TextRange = range.transformOnto(bridge(base, document.edits), sticky)
}

data class CapturedOperation(val base: Document, val operation: Operation)

fun Document.captureOffset(offset: Long): CapturedOffset = CapturedOffset(this, offset)
fun Document.captureTextRange(range: TextRange): CapturedTextRange = CapturedTextRange(this, range)
@JvmName("captureTextRangeOf")
fun captureTextRange(document: Document, range: TextRange): CapturedTextRange = document.captureTextRange(range)

/** The captured operation moved onto the document's current text. */
fun rebase(captured: CapturedOperation, document: Document): Operation =
  captured.operation.transform(bridge(captured.base, document.edits))

/** The offset in [document], or null where the edits since its capture cannot be followed. */
fun CapturedOffset.rebaseOrNull(document: Document): Long? = try { rebase(document) } catch (e: RuntimeException) { null }

@JvmName("composeAllOf")
fun List<Operation>.composeAll(): Operation = composeAll(this)
