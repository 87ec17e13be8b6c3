/*
 * Stand-in for the host UI runtime's internals (noria.impl) that lowered UI code calls: the scope
 * markers around each composed call and remembered closures. Compose's compiler keeps the groups
 * itself here, so the markers mark nothing and a closure is the function it wraps.
 */
package noria.impl

fun RTenterScope(context: Any, key: Int) {}

fun RTexitScope(context: Any) {}

fun <T> RTclosure(captured: Array<Any?>, closure: T): T = closure
