/*
 * Offers Django manage.py commands in a run-anything search and turns a chosen command line into a
 * Django run task. getCommands suggests completions from the standard command list. getRunTask
 * parses the picked text into a DjangoTask rooted at the project's file address. isApplicable
 * enables the provider only when no IntelliJ backends are present and a manage.py sits at the
 * project root.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.entity
import fleet.api.ProjectRootId
import fleet.api.codeinsight.FileTypesProtocolIcons
import fleet.api.codeinsight.ProtocolIcon
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.fsService
import fleet.plugins.intellij.workspace.haveIntelliJBackends
import fleet.protocol.run.RunTask
import fleet.python.common.DJANGO_STANDARD_COMMANDS
import fleet.python.protocol.DjangoTask
import fleet.util.parseParameters
import fleet.workspace.run.api.WorkspaceRunAnythingProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

interface DjangoWorkspaceRunAnythingProvider : WorkspaceRunAnythingProvider {

  override suspend fun getCommands(projectId: ProjectRootId, pattern: String, maxItems: Int): List<String> {
    val patternWithoutAlias = trimCommandAlias(pattern)
    // A space after the alias means arguments are being typed, so the input is returned unchanged
    // instead of matched.
    return if (patternWithoutAlias.trimStart().contains(' ')) {
      listOf(pattern)
    } else {
      // Unknown commands are still offered as typed.
      val filtered = if (patternWithoutAlias.isNotBlank()) {
        // Matching is a case-sensitive substring test against the text with leading spaces
        // removed.
        DJANGO_STANDARD_COMMANDS
          .filter { it.contains(patternWithoutAlias.trimStart()) }
          .ifEmpty { listOf(patternWithoutAlias) }
      } else {
        DJANGO_STANDARD_COMMANDS
      }
      // Suggestions are sorted, capped at maxItems and prefixed with the script name, e.g.
      // "manage.py migrate".
      filtered
        .sorted()
        .take(maxItems)
        .map { "$DJANGO_MANAGE_SCRIPT $it" }
        .toList()
    }
  }

  override suspend fun getRunTask(projectId: ProjectRootId, command: String): RunTask? {
    // Returns null when the id resolves to no shared project root entity.
    val project = entity(SharedProjectRootEntity.idAttr, projectId) ?: return null
    // The first token becomes the Django command and the remaining tokens its arguments; without a
    // command there is no task.
    val taskDescription = trimCommandAlias(command).trim()
    val params = taskDescription.parseParameters()

    val djangoTask = DjangoTask(command = params.firstOrNull() ?: return null, arguments = params.drop(1))
    return RunTask(
      "Django (${taskDescription})",
      DjangoTask.TYPE,
      project.fileAddress,
      Json.encodeToJsonElement(djangoTask),
    )
  }

  suspend fun isApplicable(projectId: ProjectRootId): Boolean =
    !haveIntelliJBackends() && hasManagePyFile(projectId)


  override val commandAliases: List<String>
    get() = listOf(DJANGO_MANAGE_SCRIPT)

  override val icon: ProtocolIcon
    get() = FileTypesProtocolIcons.django

  private suspend fun hasManagePyFile(projectId: ProjectRootId): Boolean {
    val project = entity(SharedProjectRootEntity.idAttr, projectId)
    val service = project?.fileAddress?.fsService()
    // A missing project, a missing file service or a failed listing yields null and so false; only
    // the project root path is listed.
    val entries = project?.let { service?.listDirectory(it.fileAddress.path, false, false)?.getOrNull() }
    // Entry names are lowercased before comparison, so MANAGE.PY also counts.
    return entries?.any { entry ->
      entry.name.lowercase() == DJANGO_MANAGE_SCRIPT
    } ?: false
  }

  companion object {
    const val DJANGO_MANAGE_SCRIPT = "manage.py"
  }

}
