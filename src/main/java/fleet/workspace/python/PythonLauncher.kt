package fleet.workspace.python

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.Os
import fleet.api.exists
import fleet.api.getEnvironment
import fleet.api.resolveChild
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.excluded
import fleet.common.run.api.debug
import fleet.common.run.api.getToolchainDescription
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.location
import fleet.common.run.api.projectDir
import fleet.common.services.singleService
import fleet.common.settings.querySettingsKey
import fleet.common.topology.Filesystem
import fleet.common.topology.parseToFileAddress
import fleet.kernel.change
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
import fleet.protocol.run.RunTask
import fleet.python.common.PYTHON_INTERPRETER_SMART_MODE_PROBLEM
import fleet.python.common.PythonService
import fleet.python.common.pythonExtraPathsSettingsKey
import fleet.python.common.pythonUseCommonExtraPathsSettingsKey
import fleet.python.protocol.COMMON_EXTRA_CONTENT_ROOTS
import fleet.python.protocol.PYTHON_EXECUTABLE_KEY
import fleet.python.protocol.PythonTask
import fleet.rpc.client.durable
import fleet.workspace.debug.SessionInfoEntity
import fleet.workspace.run.api.DeadRunOutput
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess
import kotlinx.serialization.json.decodeFromJsonElement

interface PythonLauncher : RunTaskLauncher {
    override suspend fun launch(runTask: RunTask): RunOutput {
      val task = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<PythonTask>(runTask.task)
      // Checked before the interpreter lookup, so a task with no file or module reports that even
      // when no interpreter is configured.
      if (task.arguments.isEmpty()) {
        return missingArguments(runTask)
      }
      val projectPath = runTask.workingDir.path.joinToString()
      val pythonExecutablePath = runTask.getToolchainDescription(PYTHON_EXECUTABLE_KEY)?.fileAddress?.path?.joinToString()
                                 ?: return noPythonInterpreter(runTask)
      val isRepl = runTask.meta.contains("replMode")
      // If no service is found for the task location, any PythonService is used; if none exists,
      // activation is skipped and the map stays empty.
      val pythonService = runTask.location()?.let { location -> singleService(PythonService::class, location) }
                          ?: byEntityType(PythonService::class).firstOrNull()
      val activatedEnvironment = durable {
        pythonService?.maybeActivateVenv(pythonExecutablePath)
      } ?: emptyMap()
      // Later maps win on key clashes, so the venv environment is overridden by the task's own
      // variables, and both are overridden by PWD, PYTHONPATH and the encoding set here.
      val environment = activatedEnvironment + runTask.environment + buildMap<String, String> {
        put("PWD", projectPath)
        put("PYTHONPATH", buildPythonPath(runTask))
        put("PYTHONIOENCODING", "utf-8")
        if (isRepl) {
          // Set only for REPL mode, where output must appear without buffering delays.
          put("PYTHONUNBUFFERED", "true")
        }
      }
      // No PTY is allocated in REPL mode, or for test runs on Windows; every other run gets one.
      val isAllocatePTY = !(
        (getExecApi(runTask).os == Os.Windows && runTask.meta.contains("IS_TEST"))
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

      val (session, debuggerRunTask) = startDebugProcess(task, runTask.title, isRepl)
      // A null session, or session info that does not appear before the timeout, falls through to
      // the "Could not start Python Debugger" output.
      if (session != null) {
        // Wait until the debug session info appears before starting the process
        val output = waitForNotNullWithTimeoutOrNull {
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

  suspend fun missingArguments(runTask: RunTask): RunOutput = change {
    shared {
      DeadRunOutput(runTask.title, "No file or module was configured for this run configuration.\n")
    }
  }

  suspend fun noPythonInterpreter(
    runTask: RunTask,
  ): RunOutput =
    change {
      shared {
        // The smart mode problem is recorded only when the working directory is a shared project
        // root with a "Python" configurator; the dead output is returned either way.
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

  private suspend fun buildPythonPath(runTask: RunTask): String {
    val execApi = getExecApi(runTask)
    val extraPythonPath = ArrayList<String>()
    // Order of entries is host PYTHONPATH, then the project directory, then the configured extra
    // paths; the task's own PYTHONPATH is passed separately into extendPythonPath.
    execApi.getEnvironment()["PYTHONPATH"]?.let { path -> extraPythonPath.addAll(parsePythonPath(path, execApi.os)) }
    projectDir(runTask)?.also { projectDir -> extraPythonPath.add(projectDir.path.joinToString()) }
    extraPythonPath += collectExtraPaths(runTask)
    val currentPythonPath = runTask.environment["PYTHONPATH"] ?: ""
    return extendPythonPath(currentPythonPath, extraPythonPath, execApi.os)
  }

  private suspend fun collectExtraPaths(runTask: RunTask): List<String> {
    val fileAddress = projectDir(runTask) ?: return emptyList()
    val fs = Filesystem.query(fileAddress.hostId).first()
    val optionalPaths = mutableListOf<String>()

    for (path in querySettingsKey(pythonExtraPathsSettingsKey, fileAddress)) {
      // A setting that cannot be parsed as a file address is kept as the raw string.
      optionalPaths.add(fs.parseToFileAddress(path, fileAddress).getOrNull()?.path?.joinToString() ?: path)
    }

    val addCommonExtraPaths = querySettingsKey(pythonUseCommonExtraPathsSettingsKey, fileAddress)
    if (addCommonExtraPaths) {
      // Common content roots are only added if they are not excluded and exist on the project filesystem
      for (path in COMMON_EXTRA_CONTENT_ROOTS) {
        val absolutePath = fileAddress.resolveChild(path)
        if (!absolutePath.excluded() && fs.fs.exists(absolutePath.path)) {
          optionalPaths.add(absolutePath.path.joinToString())
        }
      }
    }

    // Duplicates are dropped, keeping the first occurrence, so configured paths keep their order
    // ahead of common roots.
    return optionalPaths.distinct()
  }
}
