// Stand-in for the host IDE platform: preprocessors, launchers, process runs and run anything.
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.codeinsight.ProtocolIcon
import fleet.common.run.api.RunNodeEntity
import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

interface RunTaskPreprocessor : LegacyEntity {
  var order: Int?
  var type: TaskType
  suspend fun preprocess(runTask: RunTask): RunTask
}

interface RunTaskLauncher : LegacyEntity {
  var type: TaskType
  suspend fun launch(runTask: RunTask): RunOutput
}

open class RunOutput(val title: String, val text: String, val exitCode: Int?) {
  /** Set by the host when the run's output goes to the test-output parser. */
  var isTest = false
}

class DeadRunOutput(title: String, message: String) : RunOutput(title, message, null)

/** Receives each line of process output as it comes. */
var processOutputListener: (String) -> Unit = {}

/** Runs the process to its end on the host of [workingDir], without a PTY; the stand-in keeps no run tree to attach [debugSession] to. */
suspend fun runProcess(
  command: String,
  executablePath: String,
  runArguments: List<String>,
  workingDir: FileAddress,
  environment: Map<String, String>,
  isAllocatePTY: Boolean,
  debugSession: () -> RunNodeEntity? = { null },
  pluginScope: PluginScope,
): RunOutput = withContext(Dispatchers.IO) {
  val process = ProcessBuilder(listOf(executablePath) + runArguments).directory(File(workingDir.path.joinToString()))
    .redirectErrorStream(true)
    .apply { environment().run { clear(); putAll(Host.lookup(workingDir.hostId)?.environment.orEmpty() + environment) } }.start()
  val stop = Thread { process.destroy() }.also { Runtime.getRuntime().addShutdownHook(it) }
  val text = StringBuilder()
  process.inputStream.bufferedReader().forEachLine { text.appendLine(it); processOutputListener(it + "\n") }
  val exitCode = process.waitFor()
  Runtime.getRuntime().removeShutdownHook(stop)
  RunOutput(command, text.toString(), exitCode)
}

interface WorkspaceRunAnythingProvider : LegacyEntity {
  suspend fun getCommands(projectId: ProjectRootId, pattern: String, maxItems: Int): List<String>
  suspend fun getRunTask(projectId: ProjectRootId, command: String): RunTask?
  val commandAliases: List<String>
  val icon: ProtocolIcon

  /** The typed text without the alias it starts with and the blanks after it. */
  fun trimCommandAlias(command: String): String =
    commandAliases.firstOrNull { command.startsWith(it) }?.let { command.removePrefix(it).trimStart() } ?: command
}
