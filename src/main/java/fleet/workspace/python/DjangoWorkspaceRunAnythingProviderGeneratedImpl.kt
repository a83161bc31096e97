/*
 * Supplies the database-backed class for DjangoWorkspaceRunAnythingProvider entities. The
 * super<DjangoWorkspaceRunAnythingProvider> calls pick that interface's default bodies explicitly,
 * so any change in behaviour belongs in the interface rather than here.
 */
package fleet.workspace.python

/**
 * Database entity for DjangoWorkspaceRunAnythingProvider. It stores nothing; every member forwards
 * to the interface default.
 */
internal class DjangoWorkspaceRunAnythingProviderGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: DjangoWorkspaceRunAnythingProviderGeneratedSchema) : com.jetbrains.rhizomedb.impl.BaseEntity(eid, DjangoWorkspaceRunAnythingProvider::class, initialized), DjangoWorkspaceRunAnythingProvider {
  override val commandAliases: List<String>
    get() { return super<DjangoWorkspaceRunAnythingProvider>.commandAliases}
  override val icon: fleet.api.codeinsight.ProtocolIcon
    get() { return super<DjangoWorkspaceRunAnythingProvider>.icon}
  /**
   * pattern and maxItems pass through unchanged; the example host asks for 20 items.
   */
  override suspend fun getCommands(projectId: fleet.api.ProjectRootId, pattern: String, maxItems: Int): List<String>
  { return super<DjangoWorkspaceRunAnythingProvider>.getCommands(projectId, pattern, maxItems)}
  /**
   * May return null, which the example host reports as no run task.
   */
  override suspend fun getRunTask(projectId: fleet.api.ProjectRootId, command: String): fleet.protocol.run.RunTask?
  { return super<DjangoWorkspaceRunAnythingProvider>.getRunTask(projectId, command)}
  override suspend fun isApplicable(projectId: fleet.api.ProjectRootId): Boolean
  { return super<DjangoWorkspaceRunAnythingProvider>.isApplicable(projectId)}
  }
