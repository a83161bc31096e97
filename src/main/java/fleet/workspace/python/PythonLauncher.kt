/*
 * Launches Python run tasks as plain processes or under the pydevd debugger, and registers the
 * Python launcher, preprocessors, debug support, settings conversion and TeamCity test tooling in
 * a plugin scope. launch decodes the task, resolves the interpreter from the toolchain
 * description, and merges a venv-activated environment with the task's own variables and a
 * computed PYTHONPATH before calling runProcess. In debug mode, startDebugProcess first creates a
 * debug session entity bound to a free local port and rewrites the arguments to run pydevd.py. The
 * process starts only after the session's SessionInfoEntity appears. Failures return DeadRunOutput
 * entities created inside change/shared blocks.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.exists
import fleet.api.getEnvironment
import fleet.api.getPathSeparator
import fleet.api.resolveChild
import fleet.common.ExecService
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.createDebugSessionEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.excluded
import fleet.common.fs.execService
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.debug
import fleet.common.run.api.getToolchainDescription
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.location
import fleet.common.run.api.projectDir
import fleet.common.services.singleService
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.querySettingsKey
import fleet.common.topology.Filesystem
import fleet.common.topology.parseToFileAddress
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.rete.first
import fleet.kernel.shared
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.plugins.smartMode.common.SmartModeProblemSeverity
import fleet.plugins.smartMode.common.createOrUpdateSmartModeProblemEntity
import fleet.plugins.smartMode.common.emptyProblemData
import fleet.plugins.smartMode.common.withCategory
import fleet.plugins.smartMode.common.withDescriptor
import fleet.plugins.smartMode.common.withTitle
import fleet.plugins.smartMode.workspace.createProjectRootSettingsWorker
import fleet.plugins.smartMode.workspace.relatedPathForProjectOrHostSettingFileOrNull
import fleet.plugins.teamcity.common.teamCityServiceResolvers
import fleet.plugins.teamcity.workspace.withTeamCityTestWorkspaceTools
import fleet.protocol.run.RunTask
import fleet.python.common.PYTHON_CONFIGURATOR_ID
import fleet.python.common.PYTHON_INTERPRETER_SMART_MODE_PROBLEM
import fleet.python.common.PythonService
import fleet.python.common.condaSettingsKey
import fleet.python.common.pipenvSettingsKey
import fleet.python.common.poetrySettingsKey
import fleet.python.common.pythonExtraPathsSettingsKey
import fleet.python.common.pythonUseCommonExtraPathsSettingsKey
import fleet.python.protocol.COMMON_EXTRA_CONTENT_ROOTS
import fleet.python.protocol.DjangoTask
import fleet.python.protocol.FastApiTask
import fleet.python.protocol.FlaskTask
import fleet.python.protocol.PYTHON_EXECUTABLE_KEY
import fleet.python.protocol.PyLocalPort
import fleet.python.protocol.PythonRunTask
import fleet.python.protocol.PythonTask
import fleet.python.protocol.PythonTestTask
import fleet.python.protocol.pyDebuggerId
import fleet.rpc.client.durable
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.loggerNameFromSource
import fleet.util.serialization.defaultJson
import fleet.util.serialization.lenientDecodeOrNull
import fleet.workspace.debug.SessionInfoEntity
import fleet.workspace.run.api.DeadRunOutput
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess
import java.nio.file.Paths
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * All launch behaviour lives in default methods, so the registration in createPythonLauncher needs
 * no implementing class here.
 */
interface PythonLauncher : RunTaskLauncher {
    override suspend fun launch(runTask: RunTask): RunOutput {
      // Decoding ignores unknown keys, so extra fields in the task JSON do not fail the launch.
      val task = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<PythonTask>(runTask.task)
      // This check must stay before startDebugProcess, which reads arguments[0] unconditionally.
      if (task.arguments.isEmpty()) {
        return missingArguments(runTask)
      }
      val projectPath = runTask.workingDir.path.joinToString()
      // With no interpreter address in the toolchain description, the launch stops here and a
      // smart-mode problem is raised.
      val pythonExecutablePath = runTask.getToolchainDescription(PYTHON_EXECUTABLE_KEY)?.fileAddress?.path?.joinToString()
                                 ?: return noPythonInterpreter(runTask)
      // A "replMode" meta key turns on unbuffered output and turns off the PTY.
      val isRepl = runTask.meta.contains("replMode")
      // Prefers the PythonService at the task's location and falls back to the first registered
      // one.
      val pythonService = runTask.location()?.let { location -> singleService(PythonService::class, location) }
                          ?: byEntityType(PythonService::class).firstOrNull()
      // A missing service or a null result adds no variables.
      val activatedEnvironment = durable {
        pythonService?.maybeActivateVenv(pythonExecutablePath)
      } ?: emptyMap()
      // Map addition lets the right side win, so the computed PWD, PYTHONPATH and PYTHONIOENCODING
      // override the task's environment, which in turn overrides the venv variables. The task's
      // own PYTHONPATH is not lost, because buildPythonPath starts from it.
      val environment = activatedEnvironment + runTask.environment + buildMap<String, String> {
        put("PWD", projectPath)
        put(PYTHONPATH, buildPythonPath(runTask))
        put(PYTHONIOENCODING, "utf-8")
        if (isRepl) {
          put(PYTHONUNBUFFERED, "true")
        }
      }
      // A Windows test run gives false, a REPL gives false on any OS, and a non-REPL test run on
      // Linux gives true.
      val isAllocatePTY = !(
        (getExecApi(runTask).os == Os.Windows && runTask.meta.contains(IS_TEST))
        || isRepl
      )

      if (!runTask.debug) {
        return runProcess(
          command = runTask.title,
          executablePath = pythonExecutablePath,
          runArguments = task.arguments,
          workingDir = runTask.workingDir,
          environment = environment,
          isAllocatePTY = isAllocatePTY,
          pluginScope = findPluginScope(PythonWorkspacePlugin)
        )
      }

      // The session is null when no PythonService exists; debuggerRunTask then holds the pydevd
      // command line built from the task arguments.
      val (session, debuggerRunTask) = task.startDebugProcess(runTask.title, isRepl)
      if (session != null) {
        // Wait until the debug session info appears before starting the process
        val output = waitForNotNullWithTimeoutOrNull {
          // On timeout this yields null, runProcess is skipped and the launch falls through to the
          // debugger failure output.
          lookupOne(SessionInfoEntity::sessionEntity, session)
        }?.let {
          runProcess(
            command = runTask.title,
            executablePath = pythonExecutablePath,
            runArguments = debuggerRunTask,
            workingDir = runTask.workingDir,
            environment = environment,
            isAllocatePTY = isAllocatePTY,
            debugSession = { session.parent },
            pluginScope = findPluginScope(PythonWorkspacePlugin)
          )
        }
        // A null here means the session info never appeared in time.
        if (output != null) {
          return output
        }
      }
      return change {
        shared {
          DeadRunOutput(runTask.title, "Could not start Python Debugger.\n")
        }
      }
    }

  /**
   * Called when the decoded task has no arguments; it only produces a dead output entity.
   */
  suspend fun missingArguments(runTask: RunTask): RunOutput = change {
    shared {
      DeadRunOutput(runTask.title, "No file or module was configured for this run configuration.\n")
    }
  }

  /**
   * Attaches an error-level smart-mode problem to the shared project root at the working directory
   * whose configurators include "Python", then returns a dead output. If no such root exists, only
   * the output is created.
   */
  suspend fun noPythonInterpreter(
    runTask: RunTask,
  ): RunOutput =
    change {
      shared {
        entities(SharedProjectRootEntity.fileAddressAttr, runTask.workingDir)
          .find {
            it.configurators.any { conf -> conf.id == "Python" }
          }?.let {
            createOrUpdateSmartModeProblemEntity(
              PYTHON_INTERPRETER_SMART_MODE_PROBLEM,
              it,
              SmartModeProblemSeverity.Error,
              emptyProblemData
                .withCategory("Python")
                .withTitle("No suitable Python interpreter")
                .withDescriptor("Please, configure Python interpreter")
            )
          }

        DeadRunOutput(runTask.title, "No Python 3.x interpreter found in PATH.\n")
      }
    }

  /**
   * Order of added entries: the host environment's PYTHONPATH, then the project dir, then the
   * configured extra paths. These are appended after the task's own PYTHONPATH entries, and
   * duplicates are dropped.
   */
  private suspend fun buildPythonPath(runTask: RunTask): String {
    val execApi = getExecApi(runTask)
    val extraPythonPath = ArrayList<String>()
    // Parsed with the exec host's OS separator, because the process runs on that host.
    execApi.getEnvironment()[PYTHONPATH]?.let { path -> extraPythonPath.addAll(parsePythonPath(path, execApi.os)) }
    projectDir(runTask)?.also { projectDir -> extraPythonPath.add(projectDir.path.joinToString()) }
    extraPythonPath += collectExtraPaths(runTask)
    val currentPythonPath = runTask.environment[PYTHONPATH] ?: ""
    return extendPythonPath(currentPythonPath, extraPythonPath, execApi.os)
  }

  /**
   * Returns an empty list when the task has no project dir; otherwise it reads settings scoped to
   * that directory.
   */
  private suspend fun collectExtraPaths(runTask: RunTask): List<String> {
    val fileAddress = projectDir(runTask) ?: return emptyList()
    val fs = Filesystem.query(fileAddress.hostId).first()
    val optionalPaths = mutableListOf<String>()

    for (path in querySettingsKey(pythonExtraPathsSettingsKey, fileAddress)) {
      // A path that fails to parse is kept as the raw setting string rather than dropped.
      optionalPaths.add(fs.parseToFileAddress(path, fileAddress).getOrNull()?.path?.joinToString() ?: path)
    }

    val addCommonExtraPaths = querySettingsKey(pythonUseCommonExtraPathsSettingsKey, fileAddress)
    if (addCommonExtraPaths) {
      // Common content roots are only added if they are not excluded and exist on the project filesystem
      for (path in COMMON_EXTRA_CONTENT_ROOTS) {
        val absolutePath = fileAddress.resolveChild(path)
        // Both checks run against the project's filesystem, so a root counts only if it is not
        // excluded and is actually present on the host.
        if (!absolutePath.excluded() && fs.fs.exists(absolutePath.path)) {
          optionalPaths.add(absolutePath.path.joinToString())
        }
      }
    }

    // distinct keeps the first occurrence, so user extra paths stay ahead of common roots.
    return optionalPaths.distinct()
  }
}


private const val PYTHONPATH = "PYTHONPATH"
private const val PYTHONUNBUFFERED = "PYTHONUNBUFFERED"
private const val PYTHONIOENCODING = "PYTHONIOENCODING"
private const val IS_TEST = "IS_TEST"
internal val logger: KLogger = KLoggers.logger(loggerNameFromSource {})

internal val PYTEST_PATCH_REGEX = Regex("^(:?(.+)[.]py::)?(.+)$")


/**
 * Blank segments are dropped, so "a", two separators, then "b" gives [a, b], and an empty string
 * gives an empty list.
 */
internal fun parsePythonPath(pythonPath: String, os: Os): List<String> {
  return pythonPath.split(getPathSeparator(os)).filter { it.isNotBlank() }
}

/**
 * Existing order is kept and only unseen, non-blank paths are appended. For example, old "a" sep
 * "b" with new [b, c, c, ""] gives "a" sep "b" sep "c".
 */
internal fun extendPythonPath(pythonPath: String, newPaths: List<String>, os: Os): String {
  val oldValue = parsePythonPath(pythonPath, os)
  val missingPaths = newPaths.distinct().filter { it.isNotBlank() && it !in oldValue }
  return (oldValue + missingPaths).joinToString(getPathSeparator(os))
}

/**
 * Polls for up to 10000 ms and throws IllegalStateException if no exec service shows up for the
 * working directory.
 */
internal suspend fun getExecApi(runTask: RunTask): ExecService =
  waitForNotNullWithTimeoutOrNull(10000L) {
    runTask.workingDir.execService()
  } ?: error("cannot find exec api for ${runTask.workingDir}")

/**
 * Returns the session together with the argument list to pass to the interpreter in place of the
 * task's own arguments.
 */
private suspend fun PythonTask.startDebugProcess(title: String, isRepl: Boolean): Pair<DebugSessionEntity?, List<String>> {
  val localhost = "127.0.0.1"
  val service = byEntityType(PythonService::class).firstOrNull()
                ?: return null to emptyList()
  val port = service.findAvailableSocketPort()
  // The session entity carries the port as PyLocalPort, which lets the debugger side connect to
  // the same port the process is told to use.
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
  // For "-m pkg.mod x", the tail becomes "--module --file pkg.mod x". For "main.py x", it becomes
  // "--file main.py x". Either way, params holds arguments after index 0.
  val runTaskArgs = if (arguments[0] == "-m") listOf("--module", "--file") else listOf("--file", arguments[0])
  val params = if (this.arguments.size > 1) this.arguments.subList(1, this.arguments.size) else listOf()
  val args = debugTask + runTaskArgs + params
  return debugSession to args
}

/**
 * Each task type gets its preprocessor, and every type except the bare PythonTask also gets
 * DebugSupportEntity, while PythonTask itself is handled by the launcher.
 */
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

  // Converts Python-related keys read from "intellij" settings for roots with the Python
  // configurator; returning null from the lambda rejects the value.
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
        // Relative extra paths are resolved against a project settings file. A value from any
        // other location becomes an empty list, and an undecodable value becomes null.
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
        // The value is kept unchanged only if it decodes as a string that resolves to a related
        // project or host path.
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
  // Only run nodes whose meta contains IS_TEST get TeamCity test output parsing.
  withTeamCityTestWorkspaceTools(PythonTask.TYPE) {
    testOutputParser { node -> node.meta.containsKey(IS_TEST) }
    testNodeReplacer()
  }
  teamCityServiceResolvers<PythonService>(PythonTask.TYPE)
}
