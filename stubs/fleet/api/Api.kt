// Stand-in for the host IDE platform: file addresses, the file system and processes of the local machine.
package fleet.api

import kotlinx.serialization.Serializable
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

typealias HostId = String
typealias ProjectRootId = String

@Serializable
@JvmInline
value class FsPath(private val value: String) {
  fun joinToString(): String = value
  val components: List<String> get() = Paths.get(value).map { it.toString() }
  fun endsWith(vararg ending: String): Boolean = components.takeLast(ending.size) == ending.toList()
  fun resolveChild(child: String) = FsPath(Paths.get(value).resolve(child).normalize().toString())
  fun toPath(): Path = Paths.get(value)
  override fun toString() = value
}

@Serializable
data class FileAddress(val hostId: HostId, val path: FsPath) {
  override fun toString() = path.toString()
}

val FileAddress.parent: FileAddress? get() = path.toPath().parent?.let { FileAddress(hostId, FsPath(it.toString())) }
fun FileAddress.resolveChild(child: String) = FileAddress(hostId, path.resolveChild(child))
fun FileAddress.startsWith(other: FileAddress) = hostId == other.hostId && path.toPath().startsWith(other.path.toPath())

/** The addresses not inside another address of the set. */
fun rootDirectories(addresses: Set<FileAddress>): List<FileAddress> =
  addresses.filter { a -> addresses.none { it != a && a.startsWith(it) } }

enum class Os { Windows, Linux, MacOs }
enum class FileType { Regular, Directory, Other }

fun getPathSeparator(os: Os): String = if (os == Os.Windows) ";" else ":"

class FileAttributes(val fileType: FileType)
class DirectoryEntry(val name: String)

/** The local file system. */
class FsApi {
  suspend fun listDirectory(path: FsPath, recursive: Boolean, followLinks: Boolean): Result<List<DirectoryEntry>> =
    runCatching { Files.list(path.toPath()).use { s -> s.map { DirectoryEntry(it.fileName.toString()) }.toList() } }
}

suspend fun FsApi.exists(path: FsPath): Boolean = Files.exists(path.toPath())

suspend fun FsApi.fileAttributes(path: FsPath): Result<FileAttributes> = runCatching {
  val p = path.toPath()
  require(Files.exists(p)) { "$p does not exist" }
  FileAttributes(if (Files.isRegularFile(p)) FileType.Regular else if (Files.isDirectory(p)) FileType.Directory else FileType.Other)
}

/** Processes on one host. */
interface ExecApi {
  val os: Os
  val environment: Map<String, String>
}

class ExecutionResult(val exitCode: Int, val stdout: String, val stderr: String)

suspend fun ExecApi.execute(executable: String, arguments: List<String>, workingDir: String, timeout: Duration): ExecutionResult {
  val process = ProcessBuilder(listOf(executable) + arguments).directory(File(workingDir))
    .apply { environment().clear(); environment().putAll(this@execute.environment) }.start()
  val stdout = process.inputStream.bufferedReader().readText()
  val stderr = process.errorStream.bufferedReader().readText()
  if (timeout.isInfinite()) process.waitFor() else process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
  return ExecutionResult(process.exitValue(), stdout, stderr)
}

suspend fun ExecApi.getEnvironment(): Map<String, String> = environment
