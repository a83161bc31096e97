/*
 * Checks plugin registration, project root and venv discovery, settings handling, interpreter
 * choice and failure notifications, and PythonVersion parsing. Most tests write files into a
 * temporary directory, run the example host with "discover", and match the lines it prints. Others
 * start StandInHost in process, call findPythonToolchain directly, and inspect entities through
 * byEntityType.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.FsPath
import fleet.common.topology.LOCAL_HOST
import fleet.kernel.plugins.loadPlugin
import fleet.python.common.getVirtualEnvRoot
import fleet.workspace.host.StandInHost
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DiscoveryAndToolchainTest {
  /**
   * JUnit supplies a new empty directory for each test.
   */
  @TempDir lateinit var dir: File

  @Test
  fun `load registers the launcher, a preprocessor and debug support per task type`() {
    StandInHost.start()
    loadPlugin(PythonWorkspacePlugin())
    assertEquals(listOf("python-process"), byEntityType(RunTaskLauncher::class).map { it.type })
    // One launcher type and five preprocessor types are expected.
    assertEquals(setOf("python", "python-tests", "flask", "fastapi", "django"), byEntityType(RunTaskPreprocessor::class).map { it.type }.toSet())
    assertEquals(1, byEntityType(PythonProjectConfigurator::class).size)
    assertEquals(1, byEntityType(DjangoWorkspaceRunAnythingProvider::class).size)
  }

  @Test
  fun `discover finds project roots and gives each venv its deepest project root`() {
    // plain/bin/activate has no pyvenv.cfg, unlike the fakeVenv directories, so it should not be
    // reported as a venv.
    write(dir, "nested/pyproject.toml" to "", "other/Pipfile" to "", "plain/bin/activate" to "")
    fakeVenv(File(dir, ".venv"))
    fakeVenv(File(dir, "nested/.venv"))
    val out = host(dir.path, "discover")
    // Expected paths use the canonical form because the host's output does, and the temporary
    // directory path may contain symlinks.
    val root = dir.canonicalPath
    assertEquals(setOf(root, "$root/nested", "$root/other"), Regex("project root: (\\S+)\\n").findAll(out).map { it.groupValues[1] }.toSet())
    assertContains(out, "venv: $root/.venv in project root $root\n")
    // Both venvs lie under the workspace root, but nested/.venv must belong to nested, the deepest
    // root containing it.
    assertContains(out, "venv: $root/nested/.venv in project root $root/nested\n")
    assertFalse(out.contains("venv: $root/plain"))
  }

  @Test
  fun `getVirtualEnvRoot accepts an activate script in a venv only`() = runBlocking {
    StandInHost.start()
    fakeVenv(File(dir, "venv"))
    write(dir, "plain/bin/activate" to "")
    fun address(path: String) = FileAddress(LOCAL_HOST, FsPath(File(dir, path).path))
    // An activate script inside a directory with pyvenv.cfg maps to that directory. The same
    // script without pyvenv.cfg gives null.
    assertEquals(address("venv"), getVirtualEnvRoot(address("venv/bin/activate")))
    assertNull(getVirtualEnvRoot(address("plain/bin/activate")))
  }

  @Test
  fun `settings worker resolves extra paths and keeps tool paths only when they exist`() {
    // tools/conda exists and tools/none does not. This lets one assertion see a kept path and
    // another see a refused one.
    write(dir, "requirements.txt" to "", "tools/conda" to "", "settings.json" to
      """{"python.extraPaths": ["lib", "/abs"], "python.condaExecutable": "tools/conda", "python.pipenvExecutable": "tools/none"}""")
    val out = host(dir.path, "discover")
    // The relative "lib" is resolved against the workspace directory, while "/abs" is kept
    // unchanged.
    assertContains(out, """setting python.extraPaths: [{"hostId":"local","path":"${dir.canonicalPath}/lib"},{"hostId":"local","path":"/abs"}]""")
    assertContains(out, "setting python.condaExecutable: \"tools/conda\"")
    assertContains(out, "setting python.pipenvExecutable: refused")
  }

  @Test
  fun `a venv's 3_x interpreter beats PATH python, unless it is not 3_x`() {
    write(dir, "a/requirements.txt" to "", "b/requirements.txt" to "")
    // The two fake versions come from scripts that answer --version directly, so no such
    // interpreter is needed on the machine.
    fakeVenv(File(dir, "a/.venv"), version = "3.99.1")
    fakeVenv(File(dir, "b/.venv"), version = "2.7.18")
    val out = host(dir.path, "discover")
    assertContains(out, "interpreter: ${dir.canonicalPath}/a/.venv/bin/python (3.99.1)")
    // The negative lookahead checks that root b's interpreter line names no .venv and still
    // reports a 3.x version, meaning the PATH python replaced b's 2.7 venv.
    assertTrue(Regex("b\\n  interpreter: (?!.*\\.venv).*\\(3\\.").containsMatchIn(out), out)
  }

  @Test
  fun `a failing interpreter raises one notification and is skipped`() {
    write(dir, "requirements.txt" to "")
    // This interpreter prints "broken" to stderr and exits 3 on every call.
    fakeVenv(File(dir, ".venv"), failure = true)
    val out = host(dir.path, "discover")
    assertEquals(1, Regex("notification: Python interpreter failed").findAll(out).count(), out)
    assertFalse(out.contains("interpreter: ${dir.canonicalPath}/.venv"))
    runBlocking {
      // After flagging the notification as waiting for retry and running one more lookup, the test
      // expects the flag to be false again.
      fleet.kernel.change { byEntityType(fleet.python.common.PythonToolchainErrorNotification::class).single().waitingForRetry = true }
      findPythonToolchain(StandInHost.openWorkspace(dir).first())
    }
    assertFalse(byEntityType(fleet.python.common.PythonToolchainErrorNotification::class).single().waitingForRetry)
  }

  @Test
  fun `a missing poetry path raises a notification that clearing the setting removes`() {
    write(dir, "requirements.txt" to "", "settings.json" to """{"python.poetryExecutable": "/no/poetry"}""")
    assertContains(host(dir.path, "discover"), "notification: Poetry executable not found: /no/poetry")
    runBlocking {
      // An empty settings object leaves the poetry path blank, so the next lookup takes the
      // deleting branch.
      write(dir, "settings.json" to "{}")
      findPythonToolchain(StandInHost.openWorkspace(dir).first())
    }
    assertTrue(byEntityType(fleet.python.common.PythonMissingToolchainExecutableNotification::class).isEmpty())
  }

  @Test
  fun `PythonVersion rejects malformed strings and orders numerically`() {
    assertNull(PythonVersion.fromString("3.12rc1"))
    assertNull(PythonVersion.fromString("1.2.3.4"))
    assertEquals(PythonVersion(3, 0, 0), PythonVersion.fromString("3"))
    // The comparison is numeric: 9 is less than 10, although the string "3.10" sorts before "3.9".
    assertTrue(PythonVersion.fromString("3.9")!! < PythonVersion.fromString("3.10")!!)
  }
}
