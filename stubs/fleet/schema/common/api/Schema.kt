/* Stand-in for the host's settings schema registry (fleet.schema.common.api). */
package fleet.schema.common.api

import fleet.kernel.plugins.ContributionScope
import kotlinx.serialization.KSerializer
import kotlin.reflect.KClass

fun <T> ContributionScope.parametrizedConfigSchema(type: KClass<*>, serializer: KSerializer<T>, validator: (T) -> Boolean) {
  contribute("configSchema", type.simpleName ?: "", validator)
}
