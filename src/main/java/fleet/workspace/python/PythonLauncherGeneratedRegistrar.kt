/*
 * Registers the PythonLauncher schema with LegacyEntity and RunTaskLauncher as supertypes. It
 * binds PythonLauncher.type to RunTaskLauncher's type attribute, so the factory needs just that
 * one id.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass

public object PythonLauncherGeneratedRegistrar: com.jetbrains.rhizomedb.impl.SchemaRegistrar {
  override fun com.jetbrains.rhizomedb.impl.SchemaBuilder.registerSchema(): com.jetbrains.rhizomedb.impl.EntityFactory
  {
    RTsuperclass(this, com.jetbrains.rhizomedb.LegacyEntity::class)
    RTsuperclass(this, fleet.workspace.run.api.RunTaskLauncher::class)
    RTsuperclass(this, PythonLauncher::class)
    RTfindAttribute(this, fleet.workspace.run.api.RunTaskLauncher::type)?.let {
      RTaddPropertyToAttribute(this, it, PythonLauncher::type)
    }
    // !! throws NullPointerException when RunTaskLauncher has no type attribute registered.
    return PythonLauncherGeneratedSchema(RTfindAttribute(this, fleet.workspace.run.api.RunTaskLauncher::type)!!.toLong(), )
  }
}
