/*
 * Runs an executable through the exec API, turning both file addresses into strings with
 * joinToString and passing Duration.INFINITE, so no timeout applies.
 */
package fleet.workspace.python.toolchain

import fleet.api.ExecApi
import fleet.api.ExecutionResult
import fleet.api.FileAddress
import fleet.api.execute
import kotlin.time.Duration

internal suspend fun executeSafeExecutionResult(
  api: ExecApi,
  executable: FileAddress,
  arguments: List<String>,
  workingDir: FileAddress,
): ExecutionResult =
  api.execute(
    executable.path.joinToString(),
    arguments,
    workingDir.path.joinToString(),
    Duration.INFINITE,
  )
