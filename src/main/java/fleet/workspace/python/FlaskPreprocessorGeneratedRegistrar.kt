package fleet.workspace.python

import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass

public object FlaskPreprocessorGeneratedRegistrar: com.jetbrains.rhizomedb.impl.SchemaRegistrar {
  override fun com.jetbrains.rhizomedb.impl.SchemaBuilder.registerSchema(): com.jetbrains.rhizomedb.impl.EntityFactory
  {
    // Declares LegacyEntity, RunTaskPreprocessor and FlaskPreprocessor as supertypes of this
    // schema.
    RTsuperclass(this, com.jetbrains.rhizomedb.LegacyEntity::class)
    RTsuperclass(this, fleet.workspace.run.api.RunTaskPreprocessor::class)
    RTsuperclass(this, FlaskPreprocessor::class)
    // Binds the FlaskPreprocessor properties to the attributes RunTaskPreprocessor already
    // defines, so both share one id.
    RTfindAttribute(this, fleet.workspace.run.api.RunTaskPreprocessor::order)?.let {
      RTaddPropertyToAttribute(this, it, FlaskPreprocessor::order) 
    }
    RTfindAttribute(this, fleet.workspace.run.api.RunTaskPreprocessor::type)?.let {
      RTaddPropertyToAttribute(this, it, FlaskPreprocessor::type) 
    }
    // Unlike the optional lookups above, both attributes must exist here, or !! throws
    // NullPointerException.
    return FlaskPreprocessorGeneratedSchema(RTfindAttribute(this, fleet.workspace.run.api.RunTaskPreprocessor::order)!!.toLong(), RTfindAttribute(this, fleet.workspace.run.api.RunTaskPreprocessor::type)!!.toLong(), )
  }
}
