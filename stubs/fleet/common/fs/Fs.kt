// Stand-in for the host IDE platform: workspace and project roots, and the services on a file address.
package fleet.common.fs

import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.ProjectRootId
import fleet.common.ExecService
import fleet.common.topology.Host
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import java.nio.file.FileSystems
import java.nio.file.Path

typealias ConfiguratorId = String

/** A glob matched against a path relative to the workspace root, at any depth. */
class Pattern(val glob: String) {
  private val matcher = FileSystems.getDefault().getPathMatcher("glob:{,**/}$glob")
  fun matches(relativePath: Path) = matcher.matches(relativePath)
}

class SharedConfiguratorEntity : Entity

class SharedWorkspaceRootEntity : Entity {
  lateinit var dirAddress: FileAddress
}

class SharedProjectRootEntity : Entity {
  lateinit var id: ProjectRootId
  lateinit var fileAddress: FileAddress
  var configurators: List<ProjectConfiguratorEntity> = emptyList()

  companion object {
    val idAttr = SharedProjectRootEntity::id
    val fileAddressAttr = SharedProjectRootEntity::fileAddress
  }
}

/** Folders that the workspace leaves out. */
val EXCLUDED_FOLDERS = setOf(".git", "__pycache__", "node_modules", "site-packages")

suspend fun FileAddress.excluded(): Boolean = path.components.any { it in EXCLUDED_FOLDERS }

fun FileAddress.execService(): ExecService? = Host.lookup(hostId)?.let { ExecService(it) }

suspend fun FileAddress.fsService(): FsApi? = Host.lookup(hostId)?.let { FsApi() }
