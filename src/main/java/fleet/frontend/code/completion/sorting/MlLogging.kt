/*
 * Builds an ML tree logger for completion sorting that records one event in the fleet.ml.sorting
 * group. The task's feature providers supply declarations for two tiers, session first and items
 * second. Reflection over the CompletionLookupAnalysis and CompletionItemAnalysis objects adds
 * analysis fields for the same two tiers. Both lists are passed in the same tier order, so their
 * positions must stay aligned.
 */
package fleet.frontend.code.completion.sorting

import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.ml.tools.logs.EventFieldExtractor
import com.jetbrains.ml.tools.logs.FusEventRegister
import com.jetbrains.ml.tools.logs.MLTreeLogger
import com.jetbrains.ml.tools.logs.MLTreeLoggers
import fleet.ml.api.MLApiFusEventRegister
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

val completionSortingEventGroup =
  EventLogGroup("fleet.ml.sorting", 4, EventLogGroup.Type.COUNTER, "ML data for sorting of completion items")

fun loggerForTask(mlTask: CompletionFeaturesMetaProvider, eventName: String): MLTreeLogger {
  val register: FusEventRegister = MLApiFusEventRegister(completionSortingEventGroup)
  val sessionFeatures =
    mlTask.getSessionFeatureProviders().flatMap { it.featureDeclarations }
  val itemFeatures =
    (mlTask.getItemFeatureProviders() + mlTask.getItemAndSessionFeatureProviders()).flatMap { it.featureDeclarations }
  // Index 0 is the session tier and index 1 the item tier, matching the order of lookupFields and
  // itemFields in the return.
  val list = listOf(sessionFeatures, itemFeatures)

  val lookupExtractors = listOf(
    EventFieldExtractor.ofProperty,
    EventFieldExtractor.ofIterable,
    EventFieldExtractor.ofMapValues,
  )
  // Every declared property of the analysis object must be handled by at most one extractor
  val lookupFields =
    CompletionLookupAnalysis::class.declaredMemberProperties.flatMap { property ->
      property.isAccessible = true
      // Accessibility is forced so private properties can be read, and the analysis object itself
      // is the receiver.
      val propertyValue = property.call(CompletionLookupAnalysis)
      val returnTypeClassifier = property.returnType.classifier
      // A property whose type has no class, such as a type parameter, contributes no fields.
      if (returnTypeClassifier !is KClass<*>) {
        emptyList()
      }
      else {
        val extractedDeclarationsByExtractor =
          lookupExtractors.associateWith { it.extract(returnTypeClassifier, propertyValue) }
        // A null result means that extractor does not apply; if only ofIterable returns
        // declarations, those become the property's fields.
        val workedExtractors = extractedDeclarationsByExtractor.entries.filter { it.value != null }
        if (workedExtractors.isEmpty()) {
          emptyList()
        }
        else {
          // Two or more matching extractors throw IllegalArgumentException, so building the logger
          // fails.
          require(workedExtractors.size == 1) {
            "Ambiguous extraction of $property: $workedExtractors"
          }
          // Narrows the nullable result to a non-null list for flatMap.
          requireNotNull(workedExtractors.first().value)
        }
      }
    }

  val itemExtractors = listOf(
    EventFieldExtractor.ofProperty,
    EventFieldExtractor.ofIterable,
    EventFieldExtractor.ofMapValues,
  )
  // Item analysis fields follow the same one-extractor rule as the lookup fields.
  val itemFields =
    CompletionItemAnalysis::class.declaredMemberProperties.flatMap { property ->
      property.isAccessible = true
      val propertyValue = property.call(CompletionItemAnalysis)
      val returnTypeClassifier = property.returnType.classifier
      if (returnTypeClassifier !is KClass<*>) {
        emptyList()
      }
      else {
        val extractedDeclarationsByExtractor =
          itemExtractors.associateWith { it.extract(returnTypeClassifier, propertyValue) }

        val workedExtractors = extractedDeclarationsByExtractor.entries.filter { it.value != null }
        if (workedExtractors.isEmpty()) {
          emptyList()
        }
        else {
          require(workedExtractors.size == 1) {
            "Ambiguous extraction of $property: $workedExtractors"
          }
          requireNotNull(workedExtractors.first().value)
        }
      }
    }

  return MLTreeLoggers.withOneEvent(eventName, register, list, listOf(lookupFields, itemFields))
}
