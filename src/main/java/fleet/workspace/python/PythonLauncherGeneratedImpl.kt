package fleet.workspace.python

/**
 * Database entity for PythonLauncher. type is read and written through the attribute id held by
 * entitySchema; the launch functions forward to the interface defaults.
 */
internal class PythonLauncherGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: PythonLauncherGeneratedSchema) : com.jetbrains.rhizomedb.impl.BaseEntity(eid, PythonLauncher::class, initialized), PythonLauncher {
  override var type: fleet.protocol.run.TaskType
    get() { return com.jetbrains.rhizomedb.impl.RTget(this, entitySchema.typeAttr) as fleet.protocol.run.TaskType}
    set(value) { com.jetbrains.rhizomedb.impl.RTset(this, entitySchema.typeAttr, value) }
  override suspend fun launch(runTask: fleet.protocol.run.RunTask): fleet.workspace.run.api.RunOutput
  { return super<PythonLauncher>.launch(runTask)}
  override suspend fun missingArguments(runTask: fleet.protocol.run.RunTask): fleet.workspace.run.api.RunOutput
  { return super<PythonLauncher>.missingArguments(runTask)}
  override suspend fun noPythonInterpreter(runTask: fleet.protocol.run.RunTask): fleet.workspace.run.api.RunOutput
  { return super<PythonLauncher>.noPythonInterpreter(runTask)}
  }
