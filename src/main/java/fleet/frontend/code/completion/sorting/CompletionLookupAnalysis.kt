/*
 * Defines the event fields logged for a completion lookup analysis: the sorting time and number of
 * each generation, the session and selected-item uids, the total duration and the language.
 */
package fleet.frontend.code.completion.sorting

import com.jetbrains.ml.api.logs.IntEventField
import com.jetbrains.ml.api.logs.LongEventField
import fleet.frontend.editor.scratch.LanguageIdValidator
import fleet.ml.api.LanguageEventField

@Suppress("KDocMissingDocumentation")
object CompletionLookupAnalysis {
  /**
   * Logged under the key generation_sorting_duration, in milliseconds, for the sorting of a single
   * generation.
   */
  val TIME_MS_BEFORE_SELECTED: LongEventField = LongEventField("generation_sorting_duration") {
    "Time spent to sort one particular generation of CompletionItems, ms"
  }

  val GENERATION: IntEventField = IntEventField("generation_number") {
    "Analysis Generation Number"
  }

  /**
   * Together with GENERATION, this lets the records of several generations of one session be
   * grouped.
   */
  val COMPLETION_SESSION_UID: LongEventField = LongEventField("completion_session_uid") {
    "Anonymized identifier of particular completion session with generations"
  }

  val SELECTED_ITEM_UID: LongEventField = LongEventField("selected_item_uid") {
    "If completion session is finished by applying an item, this contains hash of an item's UID."
  }

  /**
   * Spans all generations, unlike TIME_MS_BEFORE_SELECTED, which covers one.
   */
  val TOTAL_LOOKUP_DURATION: LongEventField = LongEventField("total_lookup_duration") {
    "Total lookup duration (all generations), ms"
  }

  /**
   * Values are checked against the rule of the language id validator.
   */
  val LANGUAGE: LanguageEventField = LanguageEventField("language", LanguageIdValidator.RULE_ID) {
    "Analysis Language"
  }
}
