// Stand-in for the host IDE platform: the host's Python service, with its helpers folder in stubs/helpers.
package fleet.workspace.host

import fleet.api.FileAddress
import fleet.api.FsPath
import fleet.api.getPathSeparator
import fleet.common.topology.Host
import fleet.common.topology.LOCAL_HOST
import fleet.python.common.PythonService
import fleet.python.common.getVirtualEnvRoot
import fleet.python.protocol.TestFramework
import fleet.python.protocol.TestHelper
import java.io.File
import java.net.ServerSocket

/** The helpers folder; Maven runs the host from the project folder. */
val HELPERS_DIR: File = File(System.getProperty("python.helpers", "stubs/helpers")).absoluteFile

class LocalPythonService : PythonService {
  override suspend fun maybeActivateVenv(pythonExecutablePath: String): Map<String, String>? {
    val venv = getVirtualEnvRoot(FileAddress(LOCAL_HOST, FsPath(pythonExecutablePath))) ?: return null
    val host = Host.lookup(LOCAL_HOST)!!
    val bin = File(pythonExecutablePath).parent
    return mapOf("VIRTUAL_ENV" to venv.path.joinToString(), "PATH" to bin + getPathSeparator(host.os) + host.environment["PATH"].orEmpty())
  }

  override suspend fun findAvailableSocketPort(): Int = ServerSocket(0).use { it.localPort }

  override suspend fun findHelpersPath(): String = HELPERS_DIR.path

  override suspend fun findTestHelper(framework: TestFramework): TestHelper {
    val runner = if (framework == TestFramework.PYTEST) "pytest_runner.py" else "unittest_runner.py"
    return TestHelper(File(HELPERS_DIR, runner).path, HELPERS_DIR.path)
  }
}
