/*
 * Registers the PythonProjectConfigurator schema under ProjectConfiguratorEntity. It binds the
 * sharedConfiguration property to the attribute that ProjectConfiguratorEntity defines, so both
 * names share one id, and that id is the only one the schema holds.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass

public object PythonProjectConfiguratorGeneratedRegistrar: com.jetbrains.rhizomedb.impl.SchemaRegistrar {
  override fun com.jetbrains.rhizomedb.impl.SchemaBuilder.registerSchema(): com.jetbrains.rhizomedb.impl.EntityFactory
  {
    RTsuperclass(this, com.jetbrains.rhizomedb.LegacyEntity::class)
    RTsuperclass(this, fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity::class)
    RTsuperclass(this, PythonProjectConfigurator::class)
    RTfindAttribute(this, fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity::sharedConfiguration)?.let {
      RTaddPropertyToAttribute(this, it, PythonProjectConfigurator::sharedConfiguration)
    }
    // !! throws NullPointerException when no sharedConfiguration attribute is found.
    return PythonProjectConfiguratorGeneratedSchema(RTfindAttribute(this, fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity::sharedConfiguration)!!.toLong(), )
  }
}
