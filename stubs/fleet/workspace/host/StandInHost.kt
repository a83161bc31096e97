// Stand-in for the host IDE platform: the host's side of the workspace, played on the local machine.
package fleet.workspace.host

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.api.FsPath
import fleet.api.resolveChild
import fleet.common.fs.EXCLUDED_FOLDERS
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.debug
import fleet.common.settings.SettingsFile
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.readSettings
import fleet.common.topology.Host
import fleet.common.topology.LOCAL_HOST
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.plugins.smartMode.workspace.ProjectRootSettingsWorker
import fleet.plugins.teamcity.workspace.Node
import fleet.plugins.teamcity.workspace.TestWorkspaceTools
import fleet.protocol.run.RunTask
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainProviderEntity
import fleet.workspace.run.api.DeadRunOutput
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.serialization.json.JsonElement
import java.io.File

object StandInHost {
  /** Starts with an empty store: the local machine as the one host, and the host's Python service. */
  fun start(environment: Map<String, String> = System.getenv()): Host {
    Db.clear()
    Db.new(LocalPythonService::class)
    return Db.new(Host::class) { this.environment = environment }
  }

  /** Opens [dir] as the workspace root and makes a project root for each folder that the configurators find. */
  suspend fun openWorkspace(dir: File): List<SharedProjectRootEntity> {
    val rootDir = dir.canonicalFile
    val dirAddress = FileAddress(LOCAL_HOST, FsPath(rootDir.path))
    Host.lookup(LOCAL_HOST)!!.settingsDir = rootDir
    val root = Db.new(SharedWorkspaceRootEntity::class) { this.dirAddress = dirAddress }
    val files = rootDir.walk().onEnter { it.name !in EXCLUDED_FOLDERS }.filter { it.isFile }.map { it.relativeTo(rootDir).toPath() }.toList()
    for (configurator in byEntityType(ProjectConfiguratorEntity::class)) {
      val matches = files.filter { file -> configurator.projectFilePatterns.any { it.matches(file) } }
        .map { dirAddress.resolveChild(it.toString()) }.toSet()
      for (address in configurator.discoverProjectDirectories(matches, root)) {
        val project = lookupOne(SharedProjectRootEntity::fileAddress, address)
                      ?: Db.new(SharedProjectRootEntity::class) { id = address.toString(); fileAddress = address }
        project.configurators += configurator
        configurator.serveProjectRoot(project)
      }
    }
    return byEntityType(SharedProjectRootEntity::class)
  }

  fun projectRoot(address: FileAddress) = lookupOne(SharedProjectRootEntity::fileAddress, address)

  /** What each toolchain provider gives for [project], per key. */
  suspend fun toolchains(project: SharedProjectRootEntity): Map<String, ToolchainDescription> =
    byEntityType(ToolchainProviderEntity::class).mapNotNull { p -> p.describe(project)?.let { p.key to it } }.toMap()

  /** What the settings workers hand the backend for each setting in [project]'s settings file; null where refused. */
  fun forwardSettings(project: SharedProjectRootEntity): List<Pair<String, JsonElement?>> {
    val settings = readSettings(File(project.fileAddress.path.joinToString()))
    val file = SettingsFile(SettingsFileLocation.Project(project.fileAddress))
    return byEntityType(ProjectRootSettingsWorker::class).filter { w -> project.configurators.any { it.id == w.configuratorId } }
      .flatMap { w -> w.keys.mapNotNull { key -> settings[key]?.let { key to w.transform(it, key, file) } } }
  }

  /** The run pipeline: preprocessors of the task's type, by order, until a launcher of the resulting type launches it. */
  suspend fun run(task: RunTask): RunOutput {
    if (task.debug && byEntityType(DebugSupportEntity::class).none { it.type == task.type }) {
      return DeadRunOutput(task.title, "Tasks of type ${task.type} cannot be debugged.\n")
    }
    var current = task
    while (true) {
      val launcher = byEntityType(RunTaskLauncher::class).find { it.type == current.type }
      if (launcher != null) {
        val toolchains = projectRoot(current.workingDir)?.let { toolchains(it) }.orEmpty()
        val output = launcher.launch(current.copy(toolchains = toolchains))
        val meta = current.meta
        output.isTest = byEntityType(TestWorkspaceTools::class).any { it.taskType == current.type && it.outputParser?.invoke(Node(meta)) == true }
        return output
      }
      val type = current.type
      for (preprocessor in byEntityType(RunTaskPreprocessor::class).filter { it.type == type }.sortedBy { it.order ?: 0 }) {
        if (current.type == type) current = preprocessor.preprocess(current)
      }
      if (current.type == type) return DeadRunOutput(task.title, "Nothing runs tasks of type $type.\n")
    }
  }
}
