package fleet.workspace.python

import example.runHost
import kotlinx.coroutines.runBlocking
import java.io.File

/** Writes [files] (path to content) under [dir]. */
fun write(dir: File, vararg files: Pair<String, String>): File {
  for ((path, text) in files) File(dir, path).apply { parentFile.mkdirs() }.writeText(text)
  return dir
}

private val python3 = ProcessBuilder("python3", "-c", "import sys; print(sys.executable)").start().inputStream.reader().readText().trim()

/** A venv whose interpreter answers --version with [version], fails with [failure], else runs the real python3. */
fun fakeVenv(dir: File, version: String? = null, failure: Boolean = false) {
  val python = listOfNotNull(
    "#!/bin/sh",
    if (failure) "echo broken >&2; exit 3" else null,
    version?.let { "[ \"$1\" = --version ] && echo 'Python $it' && exit 0" },
    "exec $python3 \"$@\"",
  ).joinToString("\n")
  write(dir, "pyvenv.cfg" to "home = /usr/bin\n", "bin/activate" to "", "bin/python" to python)
  File(dir, "bin/python").setExecutable(true)
}

/** Runs the example host on [args] and returns what it prints. */
fun host(vararg args: String, environment: Map<String, String> = System.getenv()): String = runBlocking {
  StringBuilder().also { out -> runHost(args.toList(), environment) { out.append(it) } }.toString()
}
