/*
 * Holds constants and small helpers shared across the Python support: settings keys with their
 * defaults, ids, the built-in Django command list, venv detection and version lookup.
 * getVirtualEnvRoot walks up two folders from an activate script and confirms the venv by its
 * pyvenv.cfg file. getPythonVersion reads toolchain properties under PYTHON_VERSION_PROPERTY.
 * PythonService is the interface a host's Python service implements.
 */
package fleet.python.common

import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.api.exists
import fleet.api.parent
import fleet.api.resolveChild
import fleet.common.fs.ConfiguratorId
import fleet.common.settings.SettingsKey
import fleet.common.topology.Filesystem
import fleet.kernel.rete.first
import fleet.python.protocol.TestFramework
import fleet.python.protocol.TestHelper
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

const val PYTHON_CONFIGURATOR_ID: ConfiguratorId = "Python"

const val PYTHON_INTERPRETER_SMART_MODE_PROBLEM = "python.interpreter"

val pythonExtraPathsSettingsKey = SettingsKey("python.extraPaths", ListSerializer(String.serializer()), emptyList())
val pythonUseCommonExtraPathsSettingsKey = SettingsKey("python.useCommonExtraPaths", Boolean.serializer(), true)
val condaSettingsKey = SettingsKey("python.condaExecutable", String.serializer(), "")
val pipenvSettingsKey = SettingsKey("python.pipenvExecutable", String.serializer(), "")
val poetrySettingsKey = SettingsKey("python.poetryExecutable", String.serializer(), "")

/** Django's built-in manage.py commands. */
val DJANGO_STANDARD_COMMANDS = listOf(
  "changepassword", "check", "collectstatic", "compilemessages", "createcachetable", "createsuperuser", "dbshell",
  "diffsettings", "dumpdata", "findstatic", "flush", "inspectdb", "loaddata", "makemessages", "makemigrations",
  "migrate", "optimizemigration", "runserver", "sendtestemail", "shell", "showmigrations", "sqlflush",
  "sqlmigrate", "sqlsequencereset", "squashmigrations", "startapp", "startproject", "test", "testserver",
)

/** The venv folder of an activate script in its bin/ or Scripts/ folder; null when that folder's parent holds no pyvenv.cfg. */
suspend fun getVirtualEnvRoot(activateScript: FileAddress): FileAddress? {
  // A script with no parent folder yields null.
  val binDir = activateScript.parent ?: return null
  // bin is the venv script folder on Unix-like systems and Scripts is the one on Windows.
  if (!binDir.path.endsWith("bin") && !binDir.path.endsWith("Scripts")) return null
  val venv = binDir.parent ?: return null
  // Looks up the filesystem of the venv's own host, so the pyvenv.cfg check runs against that
  // host.
  val fs = Filesystem.query(venv.hostId).first().fs
  // For example, /p/.venv/bin/activate gives /p/.venv, which is returned only if
  // /p/.venv/pyvenv.cfg exists.
  return venv.takeIf { fs.exists(venv.resolveChild("pyvenv.cfg").path) }
}

/** The toolchain property that holds the interpreter's version. */
const val PYTHON_VERSION_PROPERTY = "python.version"

/**
 * Returns null when the properties carry no version.
 */
fun Map<String, String>.getPythonVersion(): String? = this[PYTHON_VERSION_PROPERTY]

/** The host's Python service. */
interface PythonService : Entity {
  /** The environment that activates the venv holding the interpreter, if any. */
  suspend fun maybeActivateVenv(pythonExecutablePath: String): Map<String, String>?
  suspend fun findAvailableSocketPort(): Int
  suspend fun findHelpersPath(): String
  suspend fun findTestHelper(framework: TestFramework): TestHelper?
}
