/* Stand-in for the host's shared file helpers (fleet.common.util): the file a location stands in. */
package fleet.common.util

import fleet.api.FileDescriptor
import fleet.api.Location
import fleet.api.LocationInFile

/** A path of the file system; [name] is its last segment. */
data class FsPath(val value: String) {
  val name: String get() = value.substringAfterLast('/')
}

data class FileAddress(val descriptor: FileDescriptor) {
  val path: FsPath get() = FsPath(descriptor.path)
}

fun getFileAddress(location: LocationInFile): FileAddress = FileAddress(location.file)

/** The file or directory of [location], null where it is unknown. */
fun getFileOrDirectory(location: Location): FileAddress? = (location as? LocationInFile)?.let(::getFileAddress)
