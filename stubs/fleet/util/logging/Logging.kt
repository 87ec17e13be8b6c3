/* Stand-in for the host's logging (fleet.util.logging): warnings and errors go to standard error. */
package fleet.util.logging

class KLogger(val name: String) {
  val isTraceEnabled: Boolean get() = false
  val isDebugEnabled: Boolean get() = false
  val isWarnEnabled: Boolean @JvmName("warnEnabled") get() = true
  fun isInfoEnabled(): Boolean = false
  fun isWarnEnabled(): Boolean = true

  /**
   * Trace, debug and info messages are always dropped here, and those levels always report
   * disabled, unlike the host's logger, which writes them when enabled.
   */
  fun trace(msg: String) {}
  fun trace(msg: () -> String) {}
  fun debug(msg: () -> String) {}
  fun debug(msg: String) {}
  fun debug(e: Throwable?, msg: String) {}
  fun info(msg: String) {}
  fun warn(msg: String) = System.err.println("WARN [$name] $msg")
  fun warn(msg: () -> String) = warn(msg())
  fun warn(e: Throwable?, msg: () -> String) = warn(msg() + (e?.let { ": $it" } ?: ""))
  fun error(msg: String) = System.err.println("ERROR [$name] $msg")
  fun error(msg: () -> String) = error(msg())
  fun error(e: Throwable?, msg: () -> String) = System.err.println("ERROR [$name] ${msg()}" + (e?.let { ": $it" } ?: ""))
  fun error(e: Throwable?, msg: String) = error(e) { msg }
  fun error(e: Throwable) = error(e) { "" }
}

object KLoggers {
  fun logger(name: String): KLogger = KLogger(name)
  fun logger(kClass: kotlin.reflect.KClass<*>): KLogger = KLogger(kClass.qualifiedName ?: kClass.toString())
}

inline fun <reified T> logger(): KLogger = KLogger(T::class.qualifiedName ?: "logger")
