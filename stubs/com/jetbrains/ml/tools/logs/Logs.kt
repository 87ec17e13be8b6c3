/*
 * Stand-in for the host's ML logging tools (com.jetbrains.ml.tools.logs): a tree of features and
 * analysis values, logged as one event whose fields the logger declares.
 */
package com.jetbrains.ml.tools.logs

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.logs.EventField
import com.jetbrains.ml.api.logs.EventPair
import kotlin.reflect.KClass

/** Where ML events go. */
interface FusEventRegister {
  fun log(eventName: String, data: Map<String, Any?>)
}

/** One level of a log: its features, its analysis values, and the levels below (one per item). */
class MLLogsTree(val features: List<Feature>, val analysis: List<EventPair<*>>, val nested: List<MLLogsTree> = emptyList())

fun interface MLTreeLogger {
  suspend fun log(tree: MLLogsTree)
}

/** Finds the log fields that a property's value holds: the value itself, the elements of a list, or a map's values. */
fun interface EventFieldExtractor {
  fun extract(type: KClass<*>, value: Any?): List<EventField<*>>?

  companion object {
    val ofProperty = EventFieldExtractor { _, value -> (value as? EventField<*>)?.let { listOf(it) } }
    val ofIterable = EventFieldExtractor { _, value ->
      (value as? Iterable<*>)?.takeIf { it.all { e -> e is EventField<*> } }?.map { it as EventField<*> }
    }
    val ofMapValues = EventFieldExtractor { _, value ->
      (value as? Map<*, *>)?.values?.takeIf { it.all { e -> e is EventField<*> } }?.map { it as EventField<*> }
    }
  }
}

object MLTreeLoggers {
  /**
   * Logs each tree as one event [eventName]: level i may hold the features of [featureDeclarations][i]
   * and the analysis fields of [analysisFields][i]; a value of anything else is refused.
   */
  fun withOneEvent(
    eventName: String,
    register: FusEventRegister,
    featureDeclarations: List<List<FeatureDeclaration<*>>>,
    analysisFields: List<List<EventField<*>>>,
  ): MLTreeLogger = MLTreeLogger { tree ->
    fun level(tree: MLLogsTree, depth: Int): Map<String, Any?> {
      val features = featureDeclarations.getOrElse(depth) { emptyList() }.map { it.name }.toSet()
      val fields = analysisFields.getOrElse(depth) { emptyList() }.map { it.name }.toSet()
      tree.features.forEach { require(it.declaration.name in features) { "feature ${it.declaration.name} is not declared at level $depth" } }
      tree.analysis.forEach { require(it.field.name in fields) { "field ${it.field.name} is not declared at level $depth" } }
      return buildMap {
        tree.features.forEach { put(it.declaration.name, it.value) }
        tree.analysis.forEach { put(it.field.name, it.value) }
        if (tree.nested.isNotEmpty()) put("items", tree.nested.map { level(it, depth + 1) })
      }
    }
    register.log(eventName, level(tree, 0))
  }
}
