/*
 * Works out the Python interpreter for a project root and registers that lookup as the provider
 * for PYTHON_EXECUTABLE_KEY. findPythonToolchain first has checkToolExecutables report configured
 * conda, pipenv or poetry paths that are missing. It then gathers candidate interpreters from the
 * root's venvs and from PATH, runs each through describe, and keeps the highest version whose
 * major number is 3. Both helpers keep notification state between calls. describe skips an
 * executable that already has a failure notification until its retry check passes, and
 * toolExecutableChecks stops the same missing tool path from being reported again on every call.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.ExecApi
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.exists
import fleet.api.getEnvironment
import fleet.api.getPathSeparator
import fleet.api.resolveChild
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.execService
import fleet.common.settings.SettingsKey
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.common.topology.parseToFileAddress
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.first
import fleet.python.common.PYTHON_VERSION_PROPERTY
import fleet.python.common.condaSettingsKey
import fleet.python.common.pipenvSettingsKey
import fleet.python.common.poetrySettingsKey
import fleet.python.protocol.PYTHON_EXECUTABLE_KEY
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainProviderEntity
import fleet.workspace.python.toolchain.DeleteNotificationChange
import fleet.workspace.python.toolchain.ExecutableAddressRef
import fleet.workspace.python.toolchain.ExecuteSafeNotificationChange
import fleet.workspace.python.toolchain.ExecuteSafeRetryCheck
import fleet.workspace.python.toolchain.NotificationSettingsKeyRef
import fleet.workspace.python.toolchain.ToolExecutableSetting
import fleet.workspace.python.toolchain.ToolchainHostLookup
import fleet.workspace.python.toolchain.ToolchainNotificationFactory
import fleet.workspace.python.toolchain.VenvProjectRootAddressRef
import fleet.workspace.python.toolchain.VenvsChangedCheck
import fleet.workspace.python.toolchain.executeSafeExecutionResult

/** Gives each project root its Python interpreter under PYTHON_EXECUTABLE_KEY. */
fun ContributionScope.pythonToolchain() {
  new(ToolchainProviderEntity::class) {
    key = PYTHON_EXECUTABLE_KEY
    describe = { projectRoot -> findPythonToolchain(projectRoot) }
  }
}

/**
 * The second element of each pair is the tool name used in the "executable not found" message.
 */
private val toolExecutableSettings = listOf(condaSettingsKey to "Conda", pipenvSettingsKey to "Pipenv", poetrySettingsKey to "Poetry")

/** Per settings key and host: the path last found missing, and when to check it again. */
private val toolExecutableChecks = HashMap<Pair<String, HostId>, Pair<String, () -> Boolean>>()

/**
 * The highest 3.x among the interpreters of the root's venvs, then the python3 on the host's PATH.
 * An interpreter that fails to run raises a notification and is not run again until a retry.
 */
internal suspend fun findPythonToolchain(projectRoot: SharedProjectRootEntity): ToolchainDescription? {
  val hostId = projectRoot.fileAddress.hostId
  // Without a known host or an exec service on the address, no candidates are searched and no
  // notifications are raised.
  val host = ToolchainHostLookup(hostId)() ?: return null
  val execApi = projectRoot.fileAddress.execService() ?: return null
  val filesystem = Filesystem.query(hostId).first()
  val fs = filesystem.fs
  // These are the venvs whose project root address equals this root, so a venv assigned to a
  // nested root is not tried here.
  val venvs = lookup(VenvProjectRootAddressRef, projectRoot.fileAddress)
  // This runs before the interpreter search, so missing tool paths are reported even when no
  // interpreter is found.
  checkToolExecutables(projectRoot, host, filesystem, venvs.toSet())

  val windows = execApi.os == Os.Windows
  // An unset PATH splits into one empty entry, which the blank filter drops, so pathPython is
  // null. Each entry is resolved against the project root's path, and only the first entry whose
  // python3 (python.exe on Windows) exists is kept.
  val pathPython = execApi.getEnvironment()["PATH"].orEmpty().split(getPathSeparator(execApi.os))
    .filter { it.isNotBlank() }
    .map { FileAddress(hostId, projectRoot.fileAddress.path.resolveChild(it).resolveChild(if (windows) "python.exe" else "python3")) }
    .firstOrNull { fs.exists(it.path) }
  // Venv interpreters come before the PATH one. Because maxByOrNull keeps the first of equal
  // maxima, a venv at 3.11.2 wins over a PATH python at 3.11.2.
  val candidates = venvs.map { it.fileAddress.resolveChild(if (windows) "Scripts/python.exe" else "bin/python") }
    .filter { fs.exists(it.path) } + listOfNotNull(pathPython)
  // Every candidate is run, and failures drop out as null. A venv reporting 3.99.1 beats a PATH
  // 3.12. A venv reporting 2.7.18 is filtered out, so the PATH python is used. If nothing is left,
  // the result is null.
  return candidates.mapNotNull { describe(execApi, it, projectRoot.fileAddress) }
    .filter { PythonVersion.from(it).lang == 3 }
    .maxByOrNull { PythonVersion.from(it) }
}

private suspend fun describe(execApi: ExecApi, executable: FileAddress, workingDir: FileAddress): ToolchainDescription? {
  // This is a notification raised for this executable by an earlier failed run.
  val notification = executable.lookupOne(ExecutableAddressRef)
  if (notification != null && !ExecuteSafeRetryCheck(notification)()) return null
  // runCatching turns a launch exception into a Result, so it is reported the same way as a bad
  // exit.
  val result = runCatching { executeSafeExecutionResult(execApi, executable, listOf("--version"), workingDir) }
  // Stderr is included because older interpreters print their version there.
  val output = result.getOrNull()?.let { it.stdout + it.stderr }?.trim()
  // A thrown exception makes exitCode null, which is not 0. So a throw, a nonzero exit (a script
  // echoing "broken" and exiting 3), or output without the "Python " prefix all count as failures.
  if (result.getOrNull()?.exitCode != 0 || output == null || !output.startsWith("Python ")) {
    // The exception message is preferred, otherwise the output, for example "broken".
    val reason = result.exceptionOrNull()?.message ?: output.orEmpty()
    change(ExecuteSafeNotificationChange(executable, "Python interpreter failed to run", "$executable --version: $reason"))
    return null
  }
  // Output "Python 3.12.1" is stored as the version property "3.12.1".
  return ToolchainDescription(executable, mapOf(PYTHON_VERSION_PROPERTY to output.removePrefix("Python ")))
}

/** Raises a notification for each conda, pipenv or poetry path set on the host that does not exist there. */
private suspend fun checkToolExecutables(projectRoot: SharedProjectRootEntity, host: Host, filesystem: Filesystem, venvs: Set<VenvEntity>) {
  for ((settingsKey: SettingsKey<String>, tool) in toolExecutableSettings) {
    // A blank value means the tool path is not set.
    val path = ToolExecutableSetting(host.hostId, settingsKey)()
    val checkKey = settingsKey.key to host.hostId
    val lastCheck = toolExecutableChecks[checkKey]
    // The check is skipped when this exact path was already reported and its stored check still
    // returns false. A changed path is always checked again.
    if (lastCheck != null && lastCheck.first == path && !lastCheck.second()) continue
    // A relative path is parsed against the project root. A parse failure gives null and counts as
    // missing.
    val address = parseToFileAddress(filesystem, path, projectRoot.fileAddress).getOrNull()
    if (path.isNotBlank() && (address == null || !filesystem.fs.exists(address.path))) {
      val notification = change(ToolchainNotificationFactory(settingsKey, host.hostId, host, "$tool executable not found: $path"))
      // The stored check is built from the new notification, this root and the venvs found now. It
      // decides when the cached path stops suppressing new reports.
      toolExecutableChecks[checkKey] = path to VenvsChangedCheck(notification, projectRoot, venvs)
    }
    else {
      // This branch covers both a blank path and an existing one. Clearing a setting (for example,
      // poetry set back from "/no/poetry" to unset) forgets the cache entry and deletes that key's
      // notifications on this host.
      toolExecutableChecks.remove(checkKey)
      settingsKey.key.lookup(NotificationSettingsKeyRef).filter { it.hostId == host.hostId }
        .forEach { change(DeleteNotificationChange(it)) }
    }
  }
}
