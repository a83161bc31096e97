/*
 * Parses dotted version strings from toolchain properties into three integer parts, and orders
 * them by lang, then major, then minor.
 */
package fleet.workspace.python

import fleet.python.common.getPythonVersion
import fleet.toolchain.protocol.ToolchainDescription

internal data class PythonVersion(val lang: Int, val major: Int, val minor: Int) : Comparable<PythonVersion> {
  companion object {
    val comparator = compareBy<PythonVersion>(
      { it.lang },
      { it.major },
      { it.minor }
    )

    /**
     * A missing or unparseable version becomes 0.0.0, so it sorts below any version with a nonzero
     * part.
     */
    fun from(description: ToolchainDescription): PythonVersion =
      fromString(description.properties.getPythonVersion())
      ?: PythonVersion(0, 0, 0)

    fun fromString(s: String?): PythonVersion? {
      if (s == null) return null
      val maybeItems = s.split(".").map { it.toIntOrNull() }
      // One non-numeric part rejects the whole string; for example, "3.11rc1" gives null.
      if (maybeItems.any { it == null }) return null
      val items = maybeItems.filterNotNull()
      // Missing parts default to 0, so "3.11" becomes (3, 11, 0); four or more parts give null.
      return when (items.size) {
        1 -> PythonVersion(items[0], 0, 0)
        2 -> PythonVersion(items[0], items[1], 0)
        3 -> PythonVersion(items[0], items[1], items[2])
        else -> null
      }
    }
  }

  override fun compareTo(other: PythonVersion) = comparator.compare(this, other)
}
