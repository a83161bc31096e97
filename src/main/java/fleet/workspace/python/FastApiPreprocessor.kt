/*
 * Turns a run task that carries a FastApiTask into a python-process task whose arguments start
 * uvicorn as a module. copy keeps every other field of the run task.
 */
package fleet.workspace.python

import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.protocol.run.RunTask
import fleet.python.protocol.FastApiTask
import fleet.python.protocol.PythonTask
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

interface FastApiPreprocessor : RunTaskPreprocessor {

  override suspend fun preprocess(runTask: RunTask): RunTask {
    // Decoding fails when app is absent, since app is the one FastApiTask field without a default.
    val fastApiTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<FastApiTask>(runTask.task)
    return runTask.copy(
      task = Json.encodeToJsonElement(PythonTask.serializer(), PythonTask(fastApiTask.collectArguments())),
      type = PythonTask.TYPE
    )
  }

  /** `-m uvicorn <app> [--host <host>] [--port <port>] <arguments>` */
  private fun FastApiTask.collectArguments(): List<String> = buildList {
    // For example, app main:app with port 8000 gives -m uvicorn main:app --port 8000.
    add("-m")
    add("uvicorn")
    add(app)
    bindHost?.let { addAll(listOf("--host", it)) }
    bindPort?.let { addAll(listOf("--port", it.toString())) }
    addAll(arguments)
  }
}
