// Stand-in for the host IDE platform: run tasks as the run pipeline sees them.
package fleet.common.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.startsWith
import fleet.common.fs.SharedProjectRootEntity
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.toolchain.protocol.ToolchainDescription
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

/** A task type that may be debugged. */
class DebugSupportEntity : Entity {
  lateinit var type: TaskType
}

class RunNodeEntity(val title: String) : Entity

val jsonIgnoreUnknownKeys = lazy { Json { ignoreUnknownKeys = true } }

inline fun <reified T> RunTask.configuration(): T = jsonIgnoreUnknownKeys.value.decodeFromJsonElement(task)

val RunTask.debug: Boolean get() = meta["debug"] == "true"

fun RunTask.getToolchainDescription(key: String): ToolchainDescription? = toolchains[key]

fun RunTask.location(): HostId = workingDir.hostId

/** The deepest project root that holds the task's working directory. */
suspend fun projectDir(runTask: RunTask): FileAddress? =
  byEntityType(SharedProjectRootEntity::class).map { it.fileAddress }.filter { runTask.workingDir.startsWith(it) }
    .maxByOrNull { it.path.components.size }
