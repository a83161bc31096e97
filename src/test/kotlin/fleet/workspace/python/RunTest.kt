/*
 * Checks how each Python run task type becomes an interpreter command line, and what running it
 * prints. Most tests run the example host with "run", "complete" or "anything", and use scripts
 * that print their arguments after "ARGS". preprocess instead loads the plugin in process and
 * decodes the arguments of the PythonTask a preprocessor returns. Passing withService=false
 * removes the PythonService entities to test the other argument form.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.FsPath
import fleet.common.topology.LOCAL_HOST
import fleet.kernel.plugins.loadPlugin
import fleet.protocol.run.RunTask
import fleet.python.common.PythonService
import fleet.python.protocol.PythonTask
import fleet.workspace.host.StandInHost
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals

class RunTest {
  @TempDir lateinit var dir: File
  /**
   * The initializer is lazy because JUnit injects dir after construction, and reading the lateinit
   * field earlier would throw.
   */
  private val root by lazy { dir.canonicalPath }
  /**
   * This script doubles as main.py, manage.py, flask.py and similar files, so every run shows the
   * argv it received.
   */
  private val printArgs = "import sys; print('ARGS', sys.argv[1:])"

  /** The PythonTask arguments that the preprocessor of [type] makes of [task]. */
  private fun preprocess(type: String, task: String, withService: Boolean = true): List<String> = runBlocking {
    StandInHost.start()
    loadPlugin(PythonWorkspacePlugin())
    if (!withService) Db.entities.removeIf { it is PythonService }
    val runTask = RunTask("t", type, FileAddress(LOCAL_HOST, FsPath(root)), Json.parseToJsonElement(task))
    // single throws unless exactly one preprocessor is registered for the type.
    val result = byEntityType(RunTaskPreprocessor::class).single { it.type == type }.preprocess(runTask)
    Json.decodeFromJsonElement<PythonTask>(result.task).arguments
  }

  @Test
  fun `a file runs with its arguments, the venv activated and PYTHONPATH from host, project and settings`() {
    // Host PYTHONPATH "/host::/other" combined with extraPaths ["lib","lib","/host"] must give
    // "/host:/other:$root:$root/lib:$root/src". Host entries come first, the empty entry and
    // duplicates are dropped, then the root, lib and src follow.
    write(dir, "requirements.txt" to "", "src/x.py" to "", "settings.json" to """{"python.extraPaths": ["lib", "lib", "/host"]}""",
          "main.py" to "import os, sys; print(sys.argv[1:], os.environ['PYTHONPATH'], os.environ['VIRTUAL_ENV'], os.environ['PATH'].split(':')[0])")
    fakeVenv(File(dir, ".venv"))
    val out = host(dir.path, "run", "python", """{"file":"main.py","arguments":["a","b c"]}""",
                   environment = System.getenv() + ("PYTHONPATH" to "/host::/other"))
    // VIRTUAL_ENV naming the venv and PATH starting with its bin directory show the venv was
    // activated.
    assertContains(out, "['a', 'b c'] /host:/other:$root:$root/lib:$root/src $root/.venv $root/.venv/bin\nexit code: 0")
  }

  @Test
  fun `debug runs reach a script and a module with their arguments through the debugger client`() {
    write(dir, "requirements.txt" to "", "main.py" to printArgs, "pkg/__init__.py" to "", "pkg/tool.py" to printArgs)
    val file = host(dir.path, "run", "python", """{"file":"main.py","arguments":["a"]}""", "--debug")
    // Only the prefix is matched because the port changes between runs.
    assertContains(file, "Connected to debugger at 127.0.0.1:")
    // The last line is the first line the debugger client sent on connecting.
    assertContains(file, "ARGS ['a']\nexit code: 0\ndebugger client: pydevd client")
    val module = host(dir.path, "run", "python", """{"module":"pkg.tool","arguments":["x"]}""", "--debug")
    assertContains(module, "ARGS ['x']\nexit code: 0\ndebugger client: pydevd client")
    assertContains(module, "debugging pkg.tool")
  }

  @Test
  fun `error paths give dead output`() {
    write(dir, "requirements.txt" to "", "main.py" to printArgs)
    assertEquals("No file or module was configured for this run configuration.\n", host(dir.path, "run", "python", "{}"))
    // A PATH holding only the workspace directory has no python3, so no interpreter is found.
    val noPython = host(dir.path, "run", "python", """{"file":"main.py"}""", environment = mapOf("PATH" to dir.path))
    assertEquals("No Python 3.x interpreter found in PATH.\nsmart-mode problem: No suitable Python interpreter: Please, configure Python interpreter\n", noPython)
    val noDebugger = runBlocking {
      StandInHost.start()
      loadPlugin(PythonWorkspacePlugin())
      Db.entities.removeIf { it is PythonService }
      StandInHost.openWorkspace(dir)
      // Both the in-process run and the debug flag in meta are needed, because PythonService is
      // removed here and the host command cannot remove it.
      StandInHost.run(RunTask("t", "python", FileAddress(LOCAL_HOST, FsPath(root)), Json.parseToJsonElement("""{"file":"main.py"}"""), meta = mapOf("debug" to "true")))
    }
    assertEquals("Could not start Python Debugger.\n", noDebugger.text)
  }

  @Test
  fun `django, flask and fastapi tasks run with their host and port`() {
    write(dir, "requirements.txt" to "", "manage.py" to printArgs, "flask.py" to printArgs, "uvicorn.py" to printArgs)
    assertContains(host(dir.path, "run", "django", """{"command":"testserver","arguments":["f.json"],"manageFilePath":"manage.py","bindHost":"0.0.0.0"}"""),
                   "ARGS ['testserver', '--addrport', '0.0.0.0:8000', 'f.json']")
    // Under -m, Python puts the working directory first on sys.path, so the local flask.py and
    // uvicorn.py shadow the real packages and print their arguments.
    assertContains(host(dir.path, "run", "flask", """{"app":"app","bindHost":"127.0.0.1","bindPort":5001}"""),
                   "ARGS ['--app', 'app', 'run', '--host', '127.0.0.1', '--port', '5001']")
    assertContains(host(dir.path, "run", "fastapi", """{"app":"main:app","bindPort":8001,"arguments":["--reload"]}"""),
                   "ARGS ['main:app', '--port', '8001', '--reload']")
  }

  @Test
  fun `preprocessors build the interpreter arguments`() {
    assertEquals(listOf("-m", "flask", "run"), preprocess("flask", "{}"))
    assertEquals(listOf("-m", "uvicorn", "m:app"), preprocess("fastapi", """{"app":"m:app"}"""))
    // Without manageFilePath, Django runs as "-m django". A port with no host is passed alone
    // ("9000"), while a host with no port gets 8000 ("h:8000").
    assertEquals(listOf("-m", "django", "runserver", "9000"), preprocess("django", """{"command":"runserver","arguments":[],"bindPort":9000}"""))
    assertEquals(listOf("manage.py", "runserver", "h:8000", "-v"),
                 preprocess("django", """{"command":"runserver","arguments":["-v"],"manageFilePath":"manage.py","bindHost":"h"}"""))
    assertEquals(listOf("-m", "pkg", "x"), preprocess("python", """{"module":"pkg","arguments":["x"]}"""))
    // When both file and module are given, the file wins.
    assertEquals(listOf("f.py"), preprocess("python", """{"file":"f.py","module":"pkg"}"""))
  }

  @Test
  fun `tests run through the helper by path and by target, with pytest and unittest`() {
    // The test file holds one passing and one failing test, so full runs report both.
    write(dir, "requirements.txt" to "", "tests/__init__.py" to "", "tests/test_a.py" to
      "import unittest\nclass T(unittest.TestCase):\n  def test_ok(self): pass\n  def test_bad(self): self.fail()\n")
    fun run(framework: String, type: String, target: String) =
      host(dir.path, "run", "python-tests", """{"testFramework":"$framework","targetType":"$type","allTargets":["$target"],"arguments":[]}""")
    assertContains(run("PYTEST", "PATH", "tests"), "1 failed, 1 passed")
    assertContains(run("PYTEST", "MODULE", "tests.test_a"), "1 failed, 1 passed")
    assertContains(run("UNITTEST", "PATH", "tests"), "Ran 2 tests")
    // A MODULE target naming a single method runs only test_ok. Hence one test and exit code 0.
    val byTarget = run("UNITTEST", "MODULE", "tests.test_a.T.test_ok")
    assertContains(byTarget, "Ran 1 test")
    assertContains(byTarget, "exit code: 0 (test run)")
  }

  @Test
  fun `helper arguments split at the separator, and pytest takes several paths after it`() {
    fun tests(framework: String, type: String, targets: String, arguments: String, withService: Boolean = true) =
      preprocess("python-tests", """{"testFramework":"$framework","targetType":"$type","allTargets":[$targets],"arguments":[$arguments]}""", withService).drop(if (withService) 1 else 0)
    assertEquals(listOf("--path", "t", "-k", "x", "--", "-v"), tests("PYTEST", "PATH", "\"t\"", "\"-k\",\"x\",\"--\",\"-v\""))
    // When the user arguments have no "--", one is inserted before them.
    assertEquals(listOf("--path", "t", "--", "-v"), tests("UNITTEST", "PATH", "\"t\"", "\"-v\""))
    // With several pytest paths, the paths follow the separator instead of using --path.
    assertEquals(listOf("--", "a", "b", "-v"), tests("PYTEST", "PATH", "\"a\",\"b\"", "\"--\",\"-v\""))
    // The blank " " target is dropped, and each remaining module gets its own --target.
    assertEquals(listOf("--target", "a", "--target", "b", "--", "-v"), tests("UNITTEST", "MODULE", "\"a\",\" \",\"b\"", "\"--\",\"-v\""))
    // Without the service, pytest runs as a module. "a/b.py::C.t" becomes "a/b.py::C::t", and
    // module "m" becomes the path "m.py".
    assertEquals(listOf("-m", "pytest", "a/b.py::C::t", "m.py"), tests("PYTEST", "MODULE", "\"a/b.py::C.t\",\"m\"", "", withService = false))
  }

  @Test
  fun `run anything suggests django commands only with manage_py, and runs the chosen one`() {
    // django/__main__.py shadows the real package, so running the chosen command prints its
    // arguments.
    write(dir, "requirements.txt" to "", "django/__main__.py" to printArgs)
    assertEquals("not applicable\n", host(dir.path, "complete", "manage.py migr"))
    write(dir, "manage.py" to "")
    // The expected names are in alphabetical order and contain "migr" anywhere, not only at the
    // start.
    assertEquals(listOf("makemigrations", "migrate", "optimizemigration", "showmigrations", "sqlmigrate", "squashmigrations").joinToString("") { "manage.py $it\n" },
                 host(dir.path, "complete", "manage.py migr"))
    assertEquals("manage.py nocommand\n", host(dir.path, "complete", "manage.py nocommand"))
    // Input that already has arguments comes back unchanged.
    assertEquals("manage.py migrate --plan\n", host(dir.path, "complete", "manage.py migrate --plan"))
    assertEquals(20, host(dir.path, "complete", "manage.py").lines().count { it.isNotEmpty() })
    // The quoted 'a b' must reach the script as a single argument.
    assertContains(host(dir.path, "anything", "manage.py migrate 'a b'"), "ARGS ['migrate', 'a b']\nexit code: 0")
    // "manage.py" with only a trailing space yields no run task.
    assertEquals("no run task for manage.py \n", host(dir.path, "anything", "manage.py "))
  }
}
