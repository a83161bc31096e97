// Stand-in for the host IDE platform: small utilities.
package fleet.util

/** Splits at blanks; quotes group words and are dropped. */
fun String.parseParameters(): List<String> {
  val result = mutableListOf<String>()
  val current = StringBuilder()
  var quote: Char? = null
  var inWord = false
  for (c in this) {
    when {
      quote != null && c == quote -> quote = null
      quote == null && (c == '"' || c == '\'') -> { quote = c; inWord = true }
      quote == null && c.isWhitespace() -> { if (inWord) result += current.toString(); current.clear(); inWord = false }
      else -> { current.append(c); inWord = true }
    }
  }
  if (inWord) result += current.toString()
  return result
}

fun <T> Iterable<T>.singleOrNullOrThrow(predicate: (T) -> Boolean): T? {
  val found = filter(predicate)
  check(found.size <= 1) { "More than one element matches" }
  return found.firstOrNull()
}
