/* Stand-in for the host's node aspects (fleet.frontend.lang.aspects): what a language says about its syntax nodes; the stand-in's languages say nothing. */
package fleet.frontend.lang.aspects

/** What a language tells about its nodes. */
interface NodeAspectProvider

val andel.editor.MutableDocument.nodeAspectProvider: NodeAspectProvider? get() = null
