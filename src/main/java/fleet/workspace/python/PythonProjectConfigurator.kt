/*
 * Turns matched marker files under a workspace root into Python project directories and records
 * each virtual environment found. discoverProjectDirectories splits matches into activation
 * scripts and other project files, then derives project roots from both. Inside one change block
 * it replaces the root's VenvEntity records, linking each venv to a project root.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.lookup

import fleet.api.FileAddress
import fleet.api.parent
import fleet.api.rootDirectories
import fleet.api.startsWith
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.change
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.python.common.PYTHON_CONFIGURATOR_ID
import fleet.python.common.getVirtualEnvRoot

interface PythonProjectConfigurator : ProjectConfiguratorEntity {
  override val id: ConfiguratorId get() = PYTHON_CONFIGURATOR_ID
  override val label: String get() = "intellij"
  override val projectFilePatterns: List<Pattern>
    get() = listOf(
      Pattern("pyproject.toml"),
      Pattern("Pipfile"),
      Pattern("requirements.txt"),
      Pattern("environment.yaml"),
      Pattern("environment.yml"),
    ) + venvEndings.map {
      Pattern("*/" + it.joinToString("/"))
    }

  val venvEndings: List<Array<String>> get() = listOf(
    arrayOf("Scripts", "activate"),
    arrayOf("bin", "activate")
  )
  override suspend fun discoverProjectDirectories(
    matches: Set<FileAddress>,
    root: SharedWorkspaceRootEntity
  ): List<FileAddress> {
    val (venvEndingMatches, otherMatches) = matches.partition { match ->
      venvEndings.any { ending-> match.path.endsWith(*ending) }
    }

    // Matches for which no venv root is found are dropped.
    val venvRoots = venvEndingMatches.mapNotNull { getVirtualEnvRoot(it) }.toSet()
    // The directory holding each venv counts as a project candidate.
    val venvProjectRoots = rootDirectories(venvRoots.map { requireNotNull(it.parent) }.toSet())
    // Throws if a marker file has no parent.
    val otherProjectRoots = otherMatches.map { requireNotNull(it.parent) }
    val projectRoots = (venvProjectRoots + otherProjectRoots).distinct()
    change {
      // Old records go first, so venvs that are no longer matched do not linger or get duplicated.
      for (venvEntity in lookup(VenvEntity::workspaceRootEntity, root)) {
        venvEntity.delete()
      }
      venvRoots.forEach { venvRoot ->
        new(VenvEntity::class) {
          fileAddress = venvRoot
          // the deepest project root that contains the venv, else the workspace root
          projectRootAddress =
            projectRoots.filter { projectRoot ->
              venvRoot.startsWith(projectRoot)
            }.maxByOrNull {
              // For venv /w/a/b/env with roots /w/a and /w/a/b, /w/a/b wins with more path
              // components.
              projectRoot -> projectRoot.path.components.size
            } ?: root.dirAddress
          workspaceRootEntity = root
        }
      }
    }
    return projectRoots
  }

  override suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity) {}
}
