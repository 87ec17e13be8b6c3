/* Stand-in for the host's file views (fleet.frontend.fsd): the icon of a file, by its type. */
package fleet.frontend.fsd

import fleet.api.FileAddress
import fleet.api.name
import fleet.frontend.icons.IconKey

/** The icon of [file]'s type (its extension): the icons are placeholder shapes. */
fun fileIcon(file: FileAddress): IconKey = IconKey("fileType/" + file.name.substringAfterLast('.', "file"))
