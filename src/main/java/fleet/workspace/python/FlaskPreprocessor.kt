/*
 * Turns a run task that carries a FlaskTask into a python-process task that starts flask as a
 * module with its run subcommand. Every FlaskTask field has a default, so an empty JSON object
 * decodes.
 */
package fleet.workspace.python

import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.protocol.run.RunTask
import fleet.python.protocol.FlaskTask
import fleet.python.protocol.PythonTask
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

interface FlaskPreprocessor : RunTaskPreprocessor {

  override suspend fun preprocess(runTask: RunTask): RunTask {
    val flaskTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<FlaskTask>(runTask.task)
    return runTask.copy(
      task = Json.encodeToJsonElement(PythonTask.serializer(), PythonTask(flaskTask.collectArguments())),
      type = PythonTask.TYPE
    )
  }

  /** `-m flask [--app <app>] run [--host <host>] [--port <port>] <arguments>` */
  private fun FlaskTask.collectArguments(): List<String> = buildList {
    add("-m")
    add("flask")
    app?.let { addAll(listOf("--app", it)) }
    // run must come after the optional --app and before the bind options. For example, app hello
    // with port 5000 gives -m flask --app hello run --port 5000.
    add("run")
    bindHost?.let { addAll(listOf("--host", it)) }
    bindPort?.let { addAll(listOf("--port", it.toString())) }
    addAll(arguments)
  }
}
