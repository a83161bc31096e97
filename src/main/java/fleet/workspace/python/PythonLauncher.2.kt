package fleet.workspace.python

import com.jetbrains.rhizomedb.byEntityType

import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.getPathSeparator
import fleet.common.ExecService
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.createDebugSessionEntity
import fleet.common.fs.execService
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.settings.SettingsFileLocation
import fleet.kernel.change
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.smartMode.workspace.createProjectRootSettingsWorker
import fleet.plugins.smartMode.workspace.relatedPathForProjectOrHostSettingFileOrNull
import fleet.plugins.teamcity.common.teamCityServiceResolvers
import fleet.plugins.teamcity.workspace.withTeamCityTestWorkspaceTools
import fleet.protocol.run.RunTask
import fleet.python.common.PYTHON_CONFIGURATOR_ID
import fleet.python.common.PythonService
import fleet.python.common.pythonExtraPathsSettingsKey
import fleet.python.common.pythonUseCommonExtraPathsSettingsKey
import fleet.python.common.condaSettingsKey
import fleet.python.common.pipenvSettingsKey
import fleet.python.common.poetrySettingsKey
import fleet.python.protocol.PyLocalPort
import fleet.python.protocol.PythonTask
import fleet.python.protocol.PythonRunTask
import fleet.python.protocol.PythonTestTask
import fleet.python.protocol.FlaskTask
import fleet.python.protocol.FastApiTask
import fleet.python.protocol.DjangoTask
import fleet.python.protocol.pyDebuggerId
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.loggerNameFromSource
import fleet.util.serialization.defaultJson
import fleet.util.serialization.lenientDecodeOrNull

import java.nio.file.Paths

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

private const val PYTHONPATH = "PYTHONPATH"
private const val PYTHONUNBUFFERED = "PYTHONUNBUFFERED"
private const val PYTHONIOENCODING = "PYTHONIOENCODING"
private const val IS_TEST = "IS_TEST"
private val logger: KLogger = KLoggers.logger(loggerNameFromSource {})

private val PYTEST_PATCH_REGEX = Regex("^(:?(.+)[.]py::)?(.+)$")


internal fun parsePythonPath(pythonPath: String, os: Os): List<String> {
  // Blank segments are dropped, so "a::b" gives [a, b] and an empty string gives an empty list.
  return pythonPath.split(getPathSeparator(os)).filter { it.isNotBlank() }
}

internal fun extendPythonPath(pythonPath: String, newPaths: List<String>, os: Os): String {
  val oldValue = parsePythonPath(pythonPath, os)
  // Existing entries keep their order and only new, non-blank, distinct paths are appended; with
  // ':' as separator, "a:b" plus [b, c, c] gives "a:b:c".
  val missingPaths = newPaths.distinct().filter { it.isNotBlank() && it !in oldValue }
  return (oldValue + missingPaths).joinToString(getPathSeparator(os))
}

private suspend fun getExecApi(runTask: RunTask): ExecService =
  waitForNotNullWithTimeoutOrNull(10000L) {
    runTask.workingDir.execService()
  } ?: error("cannot find exec api for ${runTask.workingDir}")

private suspend fun PythonTask.startDebugProcess(title: String, isRepl: Boolean): Pair<DebugSessionEntity?, List<String>> {
  val localhost = "127.0.0.1"
  // Without a PythonService there is no debug session and no debugger arguments.
  val service = byEntityType(PythonService::class).firstOrNull()
                ?: return null to emptyList()
  val port = service.findAvailableSocketPort()
  // The run node and the debug session are created in one change, so the session is never seen
  // without its node.
  val debugSession = change {
    val runNode = RunNodeEntity(title)
    createDebugSessionEntity(
      pyDebuggerId,
      Json.encodeToJsonElement(PyLocalPort(port)),
      runNode,
      isRepl,
    )
  }
  val helpersPath = Paths.get(service.findHelpersPath(), "pydev/pydevd.py").toString()
  val debugTask = listOf(helpersPath, "--multiprocess", "--client", localhost, "--port", port.toString())
  // Module mode turns "-m pkg x" into "--module --file pkg x", since the module name is the first
  // of the remaining arguments; a script path goes right after "--file". Arguments must not be
  // empty, or indexing element 0 throws.
  val runTaskArgs = if (arguments[0] == "-m") listOf("--module", "--file") else listOf("--file", arguments[0])
  val params = if (this.arguments.size > 1) this.arguments.subList(1, this.arguments.size) else listOf()
  val args = debugTask + runTaskArgs + params
  return debugSession to args
}

fun ContributionScope.createPythonLauncher() {
  new(PythonLauncher::class) {
    type = PythonTask.TYPE
  }
  new(PythonRunPreprocessor::class) {
    type = PythonRunTask.TYPE
  }
  new(DebugSupportEntity::class) {
    type = PythonRunTask.TYPE
  }
  new(PythonTestsPreprocessor::class) {
    type = PythonTestTask.TYPE
  }
  new(DebugSupportEntity::class) {
    type = PythonTestTask.TYPE
  }
  new(FlaskPreprocessor::class) {
    type = FlaskTask.TYPE
  }
  new(DebugSupportEntity::class) {
    type = FlaskTask.TYPE
  }
  new(FastApiPreprocessor::class) {
    type = FastApiTask.TYPE
  }
  new(DebugSupportEntity::class) {
    type = FastApiTask.TYPE
  }
  new(DjangoPreprocessor::class) {
    type = DjangoTask.TYPE
  }
  new(DebugSupportEntity::class) {
    type = DjangoTask.TYPE
  }

  createProjectRootSettingsWorker(
    "intellij",
    setOf(pythonExtraPathsSettingsKey.key,
          pythonUseCommonExtraPathsSettingsKey.key,
          condaSettingsKey.key,
          pipenvSettingsKey.key,
          poetrySettingsKey.key),
    PYTHON_CONFIGURATOR_ID,
  ) { settings, name, file ->
    when (name) {
      pythonExtraPathsSettingsKey.key -> {
        val fileLocation = file.location
        // Extra paths are resolved against the project settings file only; an undecodable value
        // yields null, and other locations yield an empty list.
        if (fileLocation is SettingsFileLocation.Project) {
          settings.lenientDecodeOrNull(ListSerializer(String.serializer()))
            ?.map { extraPath ->
              FileAddress(fileLocation.file.hostId, fileLocation.file.path.resolveChild(extraPath))
            }
            ?.let { defaultJson.encodeToJsonElement(it) }
        }
        else {
          defaultJson.encodeToJsonElement(emptyList<FileAddress>())
        }
      }
      condaSettingsKey.key,
      pipenvSettingsKey.key,
      poetrySettingsKey.key
        -> {
        val relatedPath = settings.lenientDecodeOrNull(String.serializer())
          ?.let { relatedPathForProjectOrHostSettingFileOrNull(file, it) }
        if (relatedPath == null) { // fail settings reification
          null
        }
        else {
          settings
        }
      }

      else -> settings
    }
  }
  withTeamCityTestWorkspaceTools(PythonTask.TYPE) {
    // Only nodes whose meta carries IS_TEST get their output parsed as test results.
    testOutputParser { node -> node.meta.containsKey(IS_TEST) }
    testNodeReplacer()
  }
  teamCityServiceResolvers<PythonService>(PythonTask.TYPE)
}
