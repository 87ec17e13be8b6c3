/* Stand-in for the host's key codes (noria.windowManagement.extensions). */
package noria.windowManagement.extensions

enum class Keys(val presentation: String) { Up("↑"), Down("↓"), Return("⏎") }
