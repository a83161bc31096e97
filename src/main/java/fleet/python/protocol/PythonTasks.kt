package fleet.python.protocol

import fleet.protocol.run.TaskType
import kotlinx.serialization.Serializable

/** The process that PythonLauncher runs: the interpreter's arguments. */
@Serializable
data class PythonTask(val arguments: List<String>) {
  companion object {
    val TYPE: TaskType = "python-process"
  }
}

/** Runs [file], or else [module], with [arguments]. */
@Serializable
data class PythonRunTask(val file: String? = null, val module: String? = null, val arguments: List<String> = emptyList()) {
  companion object {
    val TYPE: TaskType = "python"
  }
}

enum class TestFramework { PYTEST, UNITTEST }

enum class TargetType { PATH, MODULE }

@Serializable
data class PythonTestTask(
  val testFramework: TestFramework,
  val targetType: TargetType,
  val allTargets: List<String>,
  val arguments: List<String>,
) {
  companion object {
    val TYPE: TaskType = "python-tests"
  }
}

@Serializable
data class DjangoTask(
  val command: String,
  val arguments: List<String>,
  val manageFilePath: String? = null,
  val bindHost: String? = null,
  val bindPort: Int? = null,
) {
  companion object {
    val TYPE: TaskType = "django"
  }
}

@Serializable
data class FlaskTask(
  val app: String? = null,
  val bindHost: String? = null,
  val bindPort: Int? = null,
  val arguments: List<String> = emptyList(),
) {
  companion object {
    val TYPE: TaskType = "flask"
  }
}

/** [app] is given as `module:attribute`. */
@Serializable
data class FastApiTask(
  val app: String,
  val bindHost: String? = null,
  val bindPort: Int? = null,
  val arguments: List<String> = emptyList(),
) {
  companion object {
    val TYPE: TaskType = "fastapi"
  }
}

/** The local port that the Python debugger listens on. */
@Serializable
data class PyLocalPort(val port: Int)

/** The test runner script ([paramString]) and the folder it needs on PYTHONPATH. */
data class TestHelper(val paramString: String, val pythonPathEntry: String?)

const val pyDebuggerId = "python"

const val PYTHON_EXECUTABLE_KEY = "python.executable"

/** Source folders, relative to the project, that go on PYTHONPATH when they exist. */
val COMMON_EXTRA_CONTENT_ROOTS = listOf("src", "lib")
