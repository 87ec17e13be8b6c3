/* Stand-in for the host's language registry (fleet.common.language). */
package fleet.common.language

data class MediaType(val mediaType: String)

fun lookupUniqueMediaTypes(): List<MediaType> = listOf(MediaType("text/kotlin"), MediaType("text/java"))
