/*
 * Stand-in for the host's ML feature API (com.jetbrains.ml.api.feature): declared features, their
 * values, and providers that compute them for an instance.
 */
package com.jetbrains.ml.api.feature

import kotlin.reflect.KClass

/** A feature that a model reads: its [name] and the type of its values. */
class FeatureDeclaration<T>(val name: String, val type: String, val isNullable: Boolean, val description: () -> String) {
  infix fun with(value: T): Feature = Feature(this, value)

  fun nullable(): FeatureDeclaration<T?> = FeatureDeclaration(name, type, true, description)

  override fun toString(): String = name

  companion object {
    fun int(name: String, description: () -> String): FeatureDeclaration<Int> = FeatureDeclaration(name, "int", false, description)
    fun boolean(name: String, description: () -> String): FeatureDeclaration<Boolean> = FeatureDeclaration(name, "boolean", false, description)
    fun float(name: String, description: () -> String): FeatureDeclaration<Float> = FeatureDeclaration(name, "float", false, description)
    inline fun <reified E : Enum<E>> enum(name: String, noinline description: () -> String): FeatureDeclaration<E> =
      FeatureDeclaration(name, "enum", false, description)
  }
}

/** A feature's value. */
data class Feature(val declaration: FeatureDeclaration<*>, val value: Any?) {
  override fun toString(): String = "${declaration.name}=$value"
}

/** Which features are to be computed. */
fun interface FeatureFilter {
  fun accept(declaration: FeatureDeclaration<*>): Boolean

  companion object {
    val ACCEPT_ALL: FeatureFilter = FeatureFilter { true }
  }
}

/** Computes the features it declares for an instance. */
abstract class FeatureProvider<T> {
  abstract val featureDeclarations: List<FeatureDeclaration<*>>

  abstract fun computeFeatures(instance: T, filter: FeatureFilter): List<Feature>

  /** The declared features of [instance]. */
  suspend fun provideFeatures(instance: T): List<Feature> = computeFeatures(instance, FeatureFilter.ACCEPT_ALL)
}

/** Finds the feature declarations that a property's value holds: the value itself, the elements of a list, or a map's values. */
fun interface FeatureDeclarationsExtractor {
  fun extract(type: KClass<*>, value: Any?): List<FeatureDeclaration<*>>?

  companion object {
    val ofProperty = FeatureDeclarationsExtractor { _, value -> (value as? FeatureDeclaration<*>)?.let { listOf(it) } }
    val ofIterable = FeatureDeclarationsExtractor { _, value ->
      (value as? Iterable<*>)?.takeIf { it.all { e -> e is FeatureDeclaration<*> } }?.map { it as FeatureDeclaration<*> }
    }
    val ofMapValues = FeatureDeclarationsExtractor { _, value ->
      (value as? Map<*, *>)?.values?.takeIf { it.all { e -> e is FeatureDeclaration<*> } }?.map { it as FeatureDeclaration<*> }
    }
  }
}
