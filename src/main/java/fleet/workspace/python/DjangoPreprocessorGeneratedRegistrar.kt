/*
 * Builds the rhizomedb schema for DjangoPreprocessor entities. It declares the supertypes, binds
 * the interface's order and type properties to attributes already defined for RunTaskPreprocessor,
 * and returns a factory that holds those attribute ids.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskPreprocessor

object DjangoPreprocessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
com.jetbrains.rhizomedb.impl.RTsuperclass(this, LegacyEntity::class)
com.jetbrains.rhizomedb.impl.RTsuperclass(this, RunTaskPreprocessor::class)
com.jetbrains.rhizomedb.impl.RTsuperclass(this, DjangoPreprocessor::class)
// The existing attribute is reused rather than a new one created, so both property references map
// to one stored value; if none is found, nothing is bound.
com.jetbrains.rhizomedb.impl.RTfindAttribute(this, RunTaskPreprocessor::order)?.let { com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute(this, it, DjangoPreprocessor::order) }
com.jetbrains.rhizomedb.impl.RTfindAttribute(this, RunTaskPreprocessor::type)?.let { com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute(this, it, DjangoPreprocessor::type) }
    // The !! makes registration fail unless RunTaskPreprocessor's attributes are already
    // registered.
    return DjangoPreprocessorGeneratedSchema(com.jetbrains.rhizomedb.impl.RTfindAttribute(this, RunTaskPreprocessor::order)!!.toLong(),com.jetbrains.rhizomedb.impl.RTfindAttribute(this, RunTaskPreprocessor::type)!!.toLong())
  }
}
