/*
 * Registers the provider schema with its three supertypes and no attributes, so the factory it
 * returns needs no attribute ids.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.impl.RTsuperclass

public object DjangoWorkspaceRunAnythingProviderGeneratedRegistrar: com.jetbrains.rhizomedb.impl.SchemaRegistrar {
  override fun com.jetbrains.rhizomedb.impl.SchemaBuilder.registerSchema(): com.jetbrains.rhizomedb.impl.EntityFactory
  {
    RTsuperclass(this, com.jetbrains.rhizomedb.LegacyEntity::class)
    RTsuperclass(this, fleet.workspace.run.api.WorkspaceRunAnythingProvider::class)
    RTsuperclass(this, DjangoWorkspaceRunAnythingProvider::class)
    return DjangoWorkspaceRunAnythingProviderGeneratedSchema()
  }
}
