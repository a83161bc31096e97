package fleet.workspace.python

/**
 * Builds a DjangoWorkspaceRunAnythingProvider entity for each eid; it has no attributes.
 */
internal class DjangoWorkspaceRunAnythingProviderGeneratedSchema : com.jetbrains.rhizomedb.impl.EntityFactory {
  override fun create(eid: Int, initialized: Boolean): com.jetbrains.rhizomedb.Entity
  {
    return DjangoWorkspaceRunAnythingProviderGeneratedImpl(eid, initialized, this)
  }
}
