// Stand-in for the host IDE platform: a run task.
package fleet.protocol.run

import fleet.api.FileAddress
import fleet.toolchain.protocol.ToolchainDescription
import kotlinx.serialization.json.JsonElement

typealias TaskType = String

data class RunTask(
  val title: String,
  val type: TaskType,
  val workingDir: FileAddress,
  val task: JsonElement,
  val environment: Map<String, String> = emptyMap(),
  val meta: Map<String, String> = emptyMap(),
  /** Filled by the host before launch, per toolchain key. */
  val toolchains: Map<String, ToolchainDescription> = emptyMap(),
)
