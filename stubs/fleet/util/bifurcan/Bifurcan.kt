/* Stand-in for the host's persistent collections (fleet.util.bifurcan): a list is a read-only list. */
package fleet.util.bifurcan

typealias List<T> = kotlin.collections.List<T>
