/* Stand-in for the host's tracing (fleet.reporting.shared.tracing): spans of work, with their attributes and durations, kept in a list. */
package fleet.reporting.shared.tracing

/** The attributes of a span. */
class SpanAttributes {
  val values: MutableMap<String, String> = LinkedHashMap()

  fun set(key: String, value: String) {
    values[key] = value
  }
}

data class Span(val name: String, val attributes: Map<String, String>, val durationMs: Long)

object Spans {
  val finished: MutableList<Span> = java.util.Collections.synchronizedList(mutableListOf())
}

/** Runs [body] as a span named [name] with the [attributes]; the span is kept when the body ends. */
suspend fun <T> spannedScope(name: String, attributes: SpanAttributes.() -> Unit, body: suspend () -> T): T {
  val start = System.currentTimeMillis()
  val result = body()
  Spans.finished.add(Span(name, SpanAttributes().apply(attributes).values, System.currentTimeMillis() - start))
  return result
}
