/*
 * A predicate that is true only when the component is a DocumentMarkupEntity, so null or any other
 * value gives false.
 */
package fleet.frontend.code.documentation

import fleet.frontend.document.DocumentMarkupEntity

internal object DocumentMarkupFilter : (Any?) -> Boolean {
  override operator fun invoke(component: Any?): Boolean {
    return component is DocumentMarkupEntity
  }
}
