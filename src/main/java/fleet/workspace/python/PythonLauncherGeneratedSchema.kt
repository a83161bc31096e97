package fleet.workspace.python

/**
 * Carries the type attribute id and builds a PythonLauncher entity for each eid.
 */
internal class PythonLauncherGeneratedSchema(val typeAttr: Long) : com.jetbrains.rhizomedb.impl.EntityFactory {
  override fun create(eid: Int, initialized: Boolean): com.jetbrains.rhizomedb.Entity
  {
    return PythonLauncherGeneratedImpl(eid, initialized, this)
  }
}
