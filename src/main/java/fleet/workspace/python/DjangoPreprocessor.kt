/*
 * Converts a run task whose payload is a Django task into a Python task. The payload is decoded,
 * rebuilt as a command-line argument list, and re-encoded, and the type is switched to the Python
 * type; copy keeps the task's other fields.
 */
package fleet.workspace.python

import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.protocol.run.RunTask
import fleet.python.protocol.DjangoTask
import fleet.python.protocol.PythonTask
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

interface DjangoPreprocessor : RunTaskPreprocessor {

  override suspend fun preprocess(
    runTask: RunTask
  ): RunTask {
    val djangoTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<DjangoTask>(runTask.task)
    val pythonTask = djangoTask.toRunTask()
    return runTask.copy(
      task = Json.encodeToJsonElement(PythonTask.serializer(), pythonTask),
      type = PythonTask.TYPE
    )
  }

  private fun DjangoTask.toRunTask(): PythonTask = PythonTask(collectArguments())

  private fun DjangoTask.collectArguments(): List<String> {
    val arguments = ArrayList<String?>()

    // Without a manage file path Django runs as a module through -m django; otherwise that script
    // path leads the arguments.
    if (manageFilePath.isNullOrEmpty()) {
      arguments.add("-m")
      arguments.add("django")
    }
    else {
      arguments.add(manageFilePath)
    }

    arguments.add(command)

    // Host and port are joined only when a host is given; otherwise the port alone is passed.
    val hostPort = when {
      bindHost.isNullOrBlank() -> bindPort?.toString()
      else -> "$bindHost:${bindPort ?: 8000}"
    }
    if (hostPort != null) {
      // Only testserver gets the --addrport flag before the address.
      if (command == "testserver") {
        arguments.add("--addrport")
      }
      arguments.add(hostPort)
    }

    arguments.addAll(this.arguments)

    // Any null entries collected above are dropped before the list is returned.
    return arguments.filterNotNull()
  }

}
