/*
 * Rewrites a Python test run task into a plain Python run task before it executes. `preprocess`
 * reads the `PythonTestTask` configuration and looks up a test helper for its framework on the
 * first `PythonService` entity. It then builds the interpreter argument list and extends the
 * environment. With a helper, arguments follow the helper's `--target`/`--path`/`--` conventions
 * and the task's meta gains IS_TEST. Without one, the interpreter runs unittest or pytest directly
 * through `-m`.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.FileType
import fleet.api.Os
import fleet.api.fileAttributes
import fleet.common.run.api.configuration
import fleet.common.topology.Filesystem
import fleet.common.topology.parseToFileAddress
import fleet.kernel.rete.first
import fleet.protocol.run.RunTask
import fleet.python.common.PythonService
import fleet.python.protocol.PythonTask
import fleet.python.protocol.PythonTestTask
import fleet.python.protocol.TargetType
import fleet.python.protocol.TestFramework
import fleet.python.protocol.TestHelper
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.serialization.json.Json

interface PythonTestsPreprocessor: RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunTask {
    val pythonTestTask = runTask.configuration<PythonTestTask>()
    // Only the first `PythonService` entity is consulted; if there is none, `testHelper` stays
    // null and the direct-argument branch is used.
    val pythonService = byEntityType(PythonService::class).firstOrNull()
    val testHelper = pythonService?.findTestHelper(pythonTestTask.testFramework)
    return runTask.copy(
      type = PythonTask.TYPE,
      task = Json.encodeToJsonElement(PythonTask.serializer(), toRunTask(pythonTestTask, testHelper, runTask.workingDir)),
      environment = addTestEnvVariables(
         runTask.environment,
         pythonTestTask,
         testHelper,
         getExecApi(runTask).os,
      ),
      meta = if (testHelper != null) runTask.meta + mapOf("IS_TEST" to "true") else runTask.meta,
    )
  }

  private fun addTestEnvVariables(
    environment: Map<String, String>,
    testTask: PythonTestTask,
    testHelper: TestHelper?,
    os: Os,
  ): Map<String, String> {
    val mutableEnvironment = environment.toMutableMap()
    // `putIfAbsent` keeps any value the run configuration already set for these variables.
    mutableEnvironment.putIfAbsent("PYTHONDONTWRITEBYTECODE", "1")
    if (testTask.testFramework == TestFramework.PYTEST) {
      mutableEnvironment.putIfAbsent("PYTEST_RUN_CONFIG", "True")
    }
    val testHelperEntry = testHelper?.pythonPathEntry
    if (testHelperEntry != null) {
      // An absent PYTHONPATH counts as empty; the helper entry is added through `extendPythonPath`
      // with the exec API's OS.
      val oldPythonPath = mutableEnvironment["PYTHONPATH"] ?: ""
      mutableEnvironment["PYTHONPATH"] = extendPythonPath(oldPythonPath, listOf(testHelperEntry), os)
    }
    return mutableEnvironment
  }

  private suspend fun toRunTask(testTask: PythonTestTask, testHelper: TestHelper?, workingDir: FileAddress): PythonTask {
    val args = if (testHelper != null) {
      collectArgumentsWithHelper(testTask, testHelper)
    } else {
      collectDirectArguments(testTask, workingDir)
    }
    return PythonTask(args)
  }

  private suspend fun collectDirectArguments(testTask: PythonTestTask, workingDir: FileAddress): List<String> {
    // Blank targets are dropped first, so an all-blank list behaves like no targets at all.
    val allTargets=  testTask.allTargets.filter { it.isNotBlank() }

    return when(testTask.testFramework) {
      TestFramework.UNITTEST -> listOf("-m", "unittest") + when(testTask.targetType) {
        TargetType.MODULE -> allTargets
        TargetType.PATH -> {
          // Only the first target is used. It is resolved against the working directory on that
          // host's filesystem. A regular file is passed directly; anything else, including an
          // unresolvable path or failed attribute read, becomes a discover run.
          val target = allTargets.firstOrNull()
          if (target != null) {
            val filesystem = Filesystem.query(workingDir.hostId).first()
            val remoteFileAddress = parseToFileAddress(filesystem, target, workingDir).getOrNull()
            val isRegularFile = remoteFileAddress?.let { filesystem.fs.fileAttributes(it.path).getOrNull()?.fileType == FileType.Regular } ?: false
            if (isRegularFile) listOf(target)
            else listOf("discover", "-s", target, "-t", workingDir.path.joinToString())
          }
          else
              emptyList()
        }
      } + testTask.arguments
      // PATH targets go through unchanged, while MODULE targets are rewritten into pytest node
      // ids.
      TestFramework.PYTEST -> listOf("-m", "pytest") + when(testTask.targetType) {
          TargetType.PATH -> allTargets
          TargetType.MODULE -> allTargets.map {
              target ->
                  PYTEST_PATCH_REGEX.matchEntire(target)?.let { matchResult ->
                      val path = matchResult.groupValues[3].replace(".", "::")
                      val filePart = matchResult.groupValues[2]
                      if (filePart.isNotEmpty()) {
                        "$filePart.py::$path"
                      } else {
                        if (!path.contains(':')) {
                          "$path.py"
                        } else {
                          path
                        }
                      }
                  } ?: run {
                      // Targets that do not match the regex are logged and passed unchanged.
                      logger.warn { "Unexpected pytest target `${target}`, will pass it as raw." }
                      target
                  }
              }
        } + testTask.arguments
    }
  }

  private fun collectArgumentsWithHelper(testTask: PythonTestTask, testHelper: TestHelper): List<String> {
    return buildList {
      this.add(testHelper.paramString)
      // The first `--` splits helper arguments (before) from test arguments (after); the separator
      // itself is dropped.
      val splitIndex = testTask.arguments.indexOf("--")
      val (helperArgs, testArgs) = when {
        splitIndex < 0 -> when { // 2 alternatives to flattened lists: empty test args or an empty test list
          // Without a separator, the whole list goes to the helper only if it mentions `--path` or
          // `--target`; otherwise all of it goes to the test framework.
          testTask.arguments.contains("--path") || testTask.arguments.contains("--target") -> Pair(testTask.arguments, emptyList())
          else -> Pair(emptyList(), testTask.arguments)
        }
        else -> Pair(testTask.arguments.take(splitIndex),
                     testTask.arguments.drop(splitIndex + 1))
      }
      when (testTask.targetType) {
        TargetType.MODULE -> {
          // Each non-blank target becomes a `--target` pair: targets [a, "", b] give `--target a
          // --target b`.
          testTask.allTargets.forEach { target ->
            if (target.isNotBlank()) {
              this.add("--target")
              this.add(target)
            }
          }
          this.addAll(helperArgs)
          if (testArgs.isNotEmpty()) {
            this.add("--")
            this.addAll(testArgs)
          }
        }
        TargetType.PATH -> {
          // For Pytest all args are to be treated as paths to targets
          if ((testTask.testFramework == TestFramework.PYTEST) &&
                      (testTask.allTargets.size > 1 || helperArgs.contains("--target"))) {
            this.addAll(helperArgs)
            if (testTask.allTargets.isNotEmpty() || testArgs.isNotEmpty()) {
              this.add("--")
              this.addAll(testTask.allTargets)
            }
          } else {
            // Otherwise only the first target is passed as `--path`; any further targets are not
            // passed.
            testTask.allTargets.firstOrNull()?.let { target ->
              this.add("--path")
              this.add(target)
            }
            this.addAll(helperArgs)
            // `--` is emitted only when test args exist; the `addAll` below appends them after it.
            if (testArgs.isNotEmpty()) {
              this.add("--")
            }
          }
          this.addAll(testArgs)
        }
      }
    }
  }
}
