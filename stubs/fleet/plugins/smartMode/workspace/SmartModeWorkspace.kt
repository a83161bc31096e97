// Stand-in for the host IDE platform: project configurators and the settings workers of project roots.
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.FileAddress
import fleet.api.FsPath
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedConfiguratorEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.settings.SettingsFile
import fleet.common.settings.SettingsFileLocation
import fleet.common.topology.LOCAL_HOST
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.Match
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.JsonElement
import java.io.File

interface ProjectConfiguratorEntity : LegacyEntity {
  val id: ConfiguratorId
  val label: String
  val projectFilePatterns: List<Pattern>
  var sharedConfiguration: SharedConfiguratorEntity?
  suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress>
  suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity)
  suspend fun prepareBackendForProjectRoot(projectRootEntity: SharedProjectRootEntity) {}
  // The stand-in does not watch the file system: the matches are what there is.
  fun watchProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): Flow<Match<Set<FileAddress>>> = flowOf(Match(matches))
}

/** Turns a project root's settings into what its backend gets; null refuses the setting. */
class ProjectRootSettingsWorker : Entity {
  lateinit var label: String
  lateinit var keys: Set<String>
  lateinit var configuratorId: ConfiguratorId
  lateinit var transform: (JsonElement, String, SettingsFile) -> JsonElement?
}

fun ContributionScope.createProjectRootSettingsWorker(
  label: String, keys: Set<String>, configuratorId: ConfiguratorId, transform: (settings: JsonElement, name: String, file: SettingsFile) -> JsonElement?,
) = new(ProjectRootSettingsWorker::class) {
  this.label = label
  this.keys = keys
  this.configuratorId = configuratorId
  this.transform = transform
}

/** [path], relative to the project folder of a project settings file, when it exists. */
fun relatedPathForProjectOrHostSettingFileOrNull(file: SettingsFile, path: String): FileAddress? {
  val location = file.location
  val address = if (location is SettingsFileLocation.Project) FileAddress(location.file.hostId, location.file.path.resolveChild(path))
                else FileAddress(LOCAL_HOST, FsPath(path))
  return address.takeIf { File(it.path.joinToString()).exists() }
}
