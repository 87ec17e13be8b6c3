/*
 * Stand-in for the host UI runtime's scope markers (noria.impl), which compiled UI code calls
 * around each part: the stand-in leaves grouping to the Compose compiler, so they mark nothing.
 */
package noria.impl

import noria.NoriaContext

fun RTenterScope(context: NoriaContext, key: Int) {}

fun RTexitScope(context: NoriaContext) {}
