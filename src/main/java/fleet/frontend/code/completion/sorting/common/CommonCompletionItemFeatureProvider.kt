/*
 * Declares the frontend completion-ranking features for one item and computes their values. The
 * declaration list is built once, when the object initializes, by reflecting over CurrentFeatures,
 * so a new property there is declared only if exactly one extractor accepts it. computeFeatures
 * must produce its values through those same declaration objects, and the filter decides which of
 * them are computed.
 */
package fleet.frontend.code.completion.sorting.common

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureDeclarationsExtractor
import com.jetbrains.ml.api.feature.FeatureFilter
import fleet.frontend.code.completion.sorting.CompletionItemAndEnvironment
import fleet.frontend.code.completion.sorting.CompletionItemFeatureProvider
import fleet.frontend.code.completion.sorting.ifAccepted
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

object CommonCompletionItemFeatureProvider : CompletionItemFeatureProvider() {
  internal object CurrentFeatures {
    @Suppress("unused") // used by FeatureDeclarationsExtractor.ofProperty
    val INITIAL_SORTING_POSITION = FeatureDeclaration.int("position") { "Position of the item in the originally sorted list" }
    @Suppress("unused") // used by FeatureDeclarationsExtractor.ofProperty
    val LOOKUP_STRING_LENGTH = FeatureDeclaration.int("result_length") { "Length of element lookup string" }

    @Suppress("unused") // used by FeatureDeclarationsExtractor.ofProperty
    val DEFINED_IN_SAME_MODULE = FeatureDeclaration.boolean("prox_sameModule") { "Whether corresponding symbol is declared in the same module as a completion location" }.nullable()
    @Suppress("unused") // used by FeatureDeclarationsExtractor.ofProperty
    val SDK_OR_LIBRARY = FeatureDeclaration.boolean("prox_sdkOrLibrary") { "Whether corresponding symbol is from SDK or from a library" }.nullable()
    @Suppress("unused") // used by FeatureDeclarationsExtractor.ofProperty
    val OPENED_IN_EDITOR = FeatureDeclaration.boolean("prox_openedInEditor") { "Whether corresponding symbol is opened in editor by the same user" }.nullable()
  }

  // Collects declarations from every property of CurrentFeatures; exactly one extractor must accept each property
  override val featureDeclarations: List<FeatureDeclaration<*>> = run {
    val extractors = listOf(
      FeatureDeclarationsExtractor.ofProperty,
      FeatureDeclarationsExtractor.ofIterable,
      FeatureDeclarationsExtractor.ofMapValues
    )
    CurrentFeatures::class.declaredMemberProperties.flatMap { property ->
      property.isAccessible = true
      // The object itself is passed as the receiver because these are member properties of a
      // singleton.
      val propertyValue = property.call(CurrentFeatures)
      val returnTypeClassifier = property.returnType.classifier
      // Returns nothing for a return type whose classifier is not a class, such as a type
      // parameter, since the extractors need a KClass.
      if (returnTypeClassifier !is KClass<*>) return@flatMap emptyList<FeatureDeclaration<*>>()
      // Every extractor is tried on every property, so a non-null result from more than one of
      // them can be detected below.
      val extractedDeclarationsByExtractor = extractors.associateWith { it.extract(returnTypeClassifier, propertyValue) }
      val workedExtractors = extractedDeclarationsByExtractor.entries.filter { it.value != null }
      // A property no extractor accepts is silently skipped rather than treated as an error.
      if (workedExtractors.isEmpty()) return@flatMap emptyList<FeatureDeclaration<*>>()
      // Two or more non-null results throw IllegalArgumentException during object initialization.
      require(workedExtractors.size == 1) { "Ambiguous extraction of $property: $workedExtractors" }
      // The filter above guarantees non-null; this only narrows the type for flatMap.
      requireNotNull(workedExtractors.first().value)
    }
  }

  override fun computeFeatures(
    instance: CompletionItemAndEnvironment,
    filter: FeatureFilter
  ): List<Feature> = listOfNotNull(
    filter.ifAccepted(CurrentFeatures.INITIAL_SORTING_POSITION) { instance.index },
    filter.ifAccepted(CurrentFeatures.LOOKUP_STRING_LENGTH) { instance.item.lookupString.length },
    filter.ifAccepted(CurrentFeatures.DEFINED_IN_SAME_MODULE) { instance.item.backendFeatures?.definedInSameModule },
    filter.ifAccepted(CurrentFeatures.SDK_OR_LIBRARY) { instance.item.backendFeatures?.sdkOrLibrary },
    filter.ifAccepted(CurrentFeatures.OPENED_IN_EDITOR) { instance.item.backendFeatures?.containedInFile?.let { instance.currentlyOpenedFiles.contains(it) } },
  )
}
