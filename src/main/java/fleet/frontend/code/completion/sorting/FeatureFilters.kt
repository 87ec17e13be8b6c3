/*
 * Builds a feature value only if the filter accepts its declaration.
 */
package fleet.frontend.code.completion.sorting

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureFilter

/**
 * The value lambda runs only after acceptance, so rejected features are never computed; null means
 * filtered out.
 */
internal fun <T> FeatureFilter.ifAccepted(declaration: FeatureDeclaration<T>, value: () -> T): Feature? =
  if (accept(declaration)) {
    declaration.with(value())
  }
  else {
    null
  }
