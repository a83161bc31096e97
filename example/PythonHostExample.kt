// The short start that plays the host: starts the stand-in host, loads the plug-in through its plug-in
// loading, opens a folder as the workspace root, then does one command.
//   <dir> discover | run <taskType> <taskJson> [--debug] | complete <typed text> | anything <typed text>
package example

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.FsPath
import fleet.common.debug.DebugSessionEntity
import fleet.common.notifications.SharedNotificationEntity
import fleet.common.topology.LOCAL_HOST
import fleet.kernel.plugins.loadPlugin
import fleet.plugins.smartMode.common.SmartModeProblemEntity
import fleet.protocol.run.RunTask
import fleet.python.common.getPythonVersion
import fleet.python.protocol.PYTHON_EXECUTABLE_KEY
import fleet.workspace.host.StandInHost
import fleet.workspace.python.DjangoWorkspaceRunAnythingProvider
import fleet.workspace.python.PythonWorkspacePlugin
import fleet.workspace.python.VenvEntity
import fleet.workspace.run.api.processOutputListener
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Prints each piece of output as is, because runHost and run add the line breaks themselves;
 * runBlocking keeps main alive until the chosen command finishes.
 */
fun main(args: Array<String>) = runBlocking { runHost(args.toList()) { print(it) } }

/**
 * args[0] is the folder and args[1] the command, so fewer arguments make the list access throw.
 * The host starts with environment before the plug-in loads, and the workspace opens only after
 * both.
 */
suspend fun runHost(args: List<String>, environment: Map<String, String> = System.getenv(), out: (String) -> Unit) {
  StandInHost.start(environment)
  loadPlugin(PythonWorkspacePlugin())
  // canonicalPath turns a relative argument such as ./proj into an absolute path before it becomes
  // the file address.
  val dir = FileAddress(LOCAL_HOST, FsPath(File(args[0]).canonicalPath))
  val roots = StandInHost.openWorkspace(File(args[0]))
  // When no project root is found for dir, the address text serves as the project id.
  val projectId = StandInHost.projectRoot(dir)?.id ?: dir.toString()
  // single() throws unless exactly one such provider entity exists, so the plug-in must be loaded
  // before this line.
  val provider = byEntityType(DjangoWorkspaceRunAnythingProvider::class).single()
  // An unknown command matches no branch and prints nothing.
  when (args[1]) {
    "discover" -> {
      for (root in roots) {
        out("project root: ${root.fileAddress}\n")
        val python = StandInHost.toolchains(root)[PYTHON_EXECUTABLE_KEY]
        out("  interpreter: ${python?.let { "${it.fileAddress} (${it.properties.getPythonVersion()})" } ?: "none"}\n")
        // A null setting value is printed as refused.
        StandInHost.forwardSettings(root).forEach { (key, value) -> out("  setting $key: ${value ?: "refused"}\n") }
      }
      byEntityType(VenvEntity::class).forEach { out("venv: ${it.fileAddress} in project root ${it.projectRootAddress}\n") }
      byEntityType(SharedNotificationEntity::class).forEach { out("notification: ${it.title}\n") }
    }
    "run" -> run(RunTask("${args[2]} task", args[2], dir, Json.parseToJsonElement(args[3]), meta = mapOf("debug" to "${"--debug" in args}")), out)
    "complete" -> when {
      // Asks for at most 20 commands that match the typed text.
      provider.isApplicable(projectId) -> provider.getCommands(projectId, args[2], 20).forEach { out(it + "\n") }
      else -> out("not applicable\n")
    }
    "anything" -> provider.getRunTask(projectId, args[2])?.let { run(it, out) } ?: out("no run task for ${args[2]}\n")
  }
}

private suspend fun run(task: RunTask, out: (String) -> Unit) {
  // Set before the run, so the listener already points at out while the task runs.
  processOutputListener = out
  val output = StandInHost.run(task)
  // A null exit code prints the captured text instead. Otherwise a test run that ends with code 1
  // prints "exit code: 1 (test run)".
  out(if (output.exitCode == null) output.text else "exit code: ${output.exitCode}${if (output.isTest) " (test run)" else ""}\n")
  // Debug sessions without a client are skipped.
  byEntityType(DebugSessionEntity::class).mapNotNull { it.client }.forEach { out("debugger client: $it\n") }
  byEntityType(SmartModeProblemEntity::class).forEach { out("smart-mode problem: ${it.data.title}: ${it.data.descriptor}\n") }
}
