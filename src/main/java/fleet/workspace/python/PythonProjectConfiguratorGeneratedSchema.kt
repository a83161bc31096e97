package fleet.workspace.python

/**
 * Carries the sharedConfiguration attribute id and builds a PythonProjectConfigurator entity for
 * each eid.
 */
internal class PythonProjectConfiguratorGeneratedSchema(val sharedConfigurationAttr: Long) : com.jetbrains.rhizomedb.impl.EntityFactory {
  override fun create(eid: Int, initialized: Boolean): com.jetbrains.rhizomedb.Entity
  {
    return PythonProjectConfiguratorGeneratedImpl(eid, initialized, this)
  }
}
