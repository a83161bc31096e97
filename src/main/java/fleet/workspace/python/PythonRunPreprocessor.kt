/*
 * Turns a generic RunTask holding a PythonRunTask configuration into one typed as PythonTask.
 * preprocess decodes the configuration, builds the argument list, encodes it as JSON and returns a
 * copy of the RunTask with its type and task replaced.
 */
package fleet.workspace.python

import fleet.common.run.api.configuration
import fleet.protocol.run.RunTask
import fleet.python.protocol.PythonRunTask
import fleet.python.protocol.PythonTask
import fleet.workspace.run.api.RunTaskPreprocessor

import kotlinx.serialization.json.Json

interface PythonRunPreprocessor : RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunTask {
    val pythonRunTask = runTask.configuration<PythonRunTask>()
    // The task is re-encoded with PythonTask.serializer(), so the new payload has only the
    // arguments field set.
    val modifiedTask = pythonRunTask.toRunTask().let { Json.encodeToJsonElement(PythonTask.serializer(), it) }
    return runTask.copy(type = PythonTask.TYPE, task = modifiedTask)
  }

  private fun PythonRunTask.toRunTask(): PythonTask {
    return PythonTask(
      arguments = collectArguments(),
    )
  }

  /**
   * A file wins over a module. For example, file "main.py" with arguments ["-v"] gives ["main.py",
   * "-v"]. Module "pkg" gives ["-m", "pkg", "-v"]. If neither is set, the result is empty and the
   * user arguments are dropped.
   */
  private fun PythonRunTask.collectArguments(): List<String> {
    val arguments = mutableListOf<String?>()
    if (!file.isNullOrEmpty()) {
      arguments.add(file)
    }
    else if (!module.isNullOrEmpty()) {
      arguments.add("-m")
      arguments.add(module)
    }
    else {
      return emptyList()
    }
    arguments.addAll(this.arguments)
    // The list is typed String?, and filterNotNull narrows it to List<String>.
    return arguments.filterNotNull()
  }
}
