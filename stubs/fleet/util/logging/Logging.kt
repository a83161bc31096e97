// Stand-in for the host IDE platform: logging to standard error.
package fleet.util.logging

class KLogger(val name: String) {
  fun warn(message: () -> Any?) = System.err.println("WARN $name: ${message()}")
}

object KLoggers {
  fun logger(name: String) = KLogger(name)
}

fun loggerNameFromSource(block: () -> Unit): String = block.javaClass.name.substringBefore('$')
