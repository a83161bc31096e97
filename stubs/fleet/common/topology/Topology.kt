// Stand-in for the host IDE platform: the local machine is the one host.
package fleet.common.topology

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.Os
import fleet.kernel.rete.Query
import java.io.File

const val LOCAL_HOST: HostId = "local"

class Host : Entity {
  var hostId: HostId = LOCAL_HOST
  var environment: Map<String, String> = System.getenv()
  var os: Os = System.getProperty("os.name").let { if (it.startsWith("Windows")) Os.Windows else if (it.startsWith("Mac")) Os.MacOs else Os.Linux }
  /** The folder whose settings file holds this host's settings. */
  var settingsDir: File? = null

  companion object {
    fun lookup(hostId: HostId): Host? = byEntityType(Host::class).find { it.hostId == hostId }
  }
}

class Filesystem(val hostId: HostId) : Entity {
  val fs = FsApi()

  companion object {
    fun query(hostId: HostId) = Query(Filesystem(hostId))
  }
}

/** [path] as an address on the file system, relative paths taken from [base]. */
suspend fun parseToFileAddress(filesystem: Filesystem, path: String, base: FileAddress): Result<FileAddress> =
  runCatching { FileAddress(filesystem.hostId, base.path.resolveChild(path)) }
