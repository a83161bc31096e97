/*
 * Maps PythonProjectConfigurator onto a rhizomedb entity. Only sharedConfiguration is stored in
 * the database: it is read and written with RTget and RTset using the attribute id kept in
 * entitySchema. Every other member passes straight to the interface's default body through
 * super<PythonProjectConfigurator>, so changing that behaviour means changing the interface, not
 * this class.
 */
package fleet.workspace.python

internal class PythonProjectConfiguratorGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: PythonProjectConfiguratorGeneratedSchema) : com.jetbrains.rhizomedb.impl.BaseEntity(eid, PythonProjectConfigurator::class, initialized), PythonProjectConfigurator {
  /**
   * The cast assumes the stored value is a SharedConfiguratorEntity or null. A value of any other
   * type would throw ClassCastException on read. Assigning null goes through RTset like any other
   * value.
   */
  override var sharedConfiguration: fleet.common.fs.SharedConfiguratorEntity?
    get() { return com.jetbrains.rhizomedb.impl.RTget(this, entitySchema.sharedConfigurationAttr) as fleet.common.fs.SharedConfiguratorEntity?} 
    set(value) { com.jetbrains.rhizomedb.impl.RTset(this, entitySchema.sharedConfigurationAttr, value) }
  /**
   * id, label, projectFilePatterns and venvEndings have no attributes of their own. They are
   * recomputed by the interface defaults on every access.
   */
  override val id: fleet.common.fs.ConfiguratorId
    get() { return super<PythonProjectConfigurator>.id}
  override val label: String
    get() { return super<PythonProjectConfigurator>.label}
  override val projectFilePatterns: List<fleet.common.fs.Pattern>
    get() { return super<PythonProjectConfigurator>.projectFilePatterns}
  override val venvEndings: List<Array<String>>
    get() { return super<PythonProjectConfigurator>.venvEndings}
  /**
   * The suspend functions keep their suspend modifier, so callers must still invoke them from a
   * coroutine.
   */
  override suspend fun discoverProjectDirectories(matches: Set<fleet.api.FileAddress>, root: fleet.common.fs.SharedWorkspaceRootEntity): List<fleet.api.FileAddress>
  { return super<PythonProjectConfigurator>.discoverProjectDirectories(matches, root)}
  override suspend fun serveProjectRoot(projectRootEntity: fleet.common.fs.SharedProjectRootEntity): Unit
  { return super<PythonProjectConfigurator>.serveProjectRoot(projectRootEntity)}
  override suspend fun prepareBackendForProjectRoot(projectRootEntity: fleet.common.fs.SharedProjectRootEntity): Unit
  { return super<PythonProjectConfigurator>.prepareBackendForProjectRoot(projectRootEntity)}
  /**
   * Returns the interface's Flow as is; nothing is collected here.
   */
  override fun watchProjectDirectories(matches: Set<fleet.api.FileAddress>, root: fleet.common.fs.SharedWorkspaceRootEntity): kotlinx.coroutines.flow.Flow<fleet.kernel.rete.Match<Set<fleet.api.FileAddress>>>
  { return super<PythonProjectConfigurator>.watchProjectDirectories(matches, root)}
  }
