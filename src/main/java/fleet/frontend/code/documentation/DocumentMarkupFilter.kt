package fleet.frontend.code.documentation

import fleet.frontend.document.DocumentMarkupEntity

private object DocumentMarkupFilter : (Any?) -> Boolean {
  override operator fun invoke(it: Any?): Boolean {
    return it is DocumentMarkupEntity
  }
}
