/*
 * Base for feature providers that read an item with its index and open files.
 */
package fleet.frontend.code.completion.sorting

import com.jetbrains.ml.api.feature.FeatureProvider

abstract class CompletionItemFeatureProvider: FeatureProvider<CompletionItemAndEnvironment>()
