/*
 * Registers the FastApiPreprocessor entity schema. It records the supertypes, maps the order and
 * type properties onto RunTaskPreprocessor's attributes, and returns a
 * FastApiPreprocessorGeneratedSchema holding those two attribute ids, which
 * FastApiPreprocessorGeneratedImpl uses in its order and type getters and setters.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass

public object FastApiPreprocessorGeneratedRegistrar: com.jetbrains.rhizomedb.impl.SchemaRegistrar {
  override fun com.jetbrains.rhizomedb.impl.SchemaBuilder.registerSchema(): com.jetbrains.rhizomedb.impl.EntityFactory
  {
    // Declares LegacyEntity, RunTaskPreprocessor and FastApiPreprocessor as supertypes of this
    // schema.
    RTsuperclass(this, com.jetbrains.rhizomedb.LegacyEntity::class)
    RTsuperclass(this, fleet.workspace.run.api.RunTaskPreprocessor::class)
    RTsuperclass(this, FastApiPreprocessor::class)
    // Binds the FastApiPreprocessor properties to the attributes RunTaskPreprocessor already
    // defines, so both share one id.
    RTfindAttribute(this, fleet.workspace.run.api.RunTaskPreprocessor::order)?.let {
      RTaddPropertyToAttribute(this, it, FastApiPreprocessor::order) 
    }
    RTfindAttribute(this, fleet.workspace.run.api.RunTaskPreprocessor::type)?.let {
      RTaddPropertyToAttribute(this, it, FastApiPreprocessor::type) 
    }
    // Both attributes are looked up again here. If either is missing, the !! makes registration
    // throw, while the ?.let calls above only skip the binding without an error.
    return FastApiPreprocessorGeneratedSchema(RTfindAttribute(this, fleet.workspace.run.api.RunTaskPreprocessor::order)!!.toLong(), RTfindAttribute(this, fleet.workspace.run.api.RunTaskPreprocessor::type)!!.toLong(), )
  }
}
