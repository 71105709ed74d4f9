// Stand-in for the host's fleet.util.logging package (loggers; they write to stderr).
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(val name: String) {
  private fun log(level: String, t: Throwable?, message: Any?) {
    System.err.println("$level [$name] ${message ?: ""}")
    t?.printStackTrace()
  }

  fun info(message: Any?) = log("INFO", null, message)
  fun warn(message: Any?) = log("WARN", null, message)
  fun warn(t: Throwable?, message: Any? = null) = log("WARN", t, message)
  fun error(message: Any?) = log("ERROR", null, message)
  fun error(t: Throwable?, message: Any? = null) = log("ERROR", t, message)
}

object KLoggers {
  fun logger(kClass: KClass<*>): KLogger = KLogger(kClass.qualifiedName ?: kClass.toString())
  fun logger(name: String): KLogger = KLogger(name)
}
