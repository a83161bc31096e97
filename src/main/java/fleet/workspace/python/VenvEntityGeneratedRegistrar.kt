/*
 * Builds the VenvEntity schema at registration: it names the entity's supertypes, attaches each
 * property to any matching attribute the builder already knows, declares the three attributes
 * under qualified string names, and returns a schema holding their resolved ids.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object VenvEntityGeneratedRegistrar : SchemaRegistrar{
   override fun SchemaBuilder.`registerSchema`(): EntityFactory {
      RTsuperclass(LegacyEntity::class)
      RTsuperclass(VenvEntity::class)
      // A null lookup is skipped, so a property is attached here only to an attribute that already
      // exists; the declarations below cover the rest.
      RTfindAttribute(VenvEntity::fileAddress)?.let { RTaddPropertyToAttribute(it,VenvEntity::fileAddress) }
      RTfindAttribute(VenvEntity::projectRootAddress)?.let { RTaddPropertyToAttribute(it,VenvEntity::projectRootAddress) }
      RTfindAttribute(VenvEntity::workspaceRootEntity)?.let { RTaddPropertyToAttribute(it,VenvEntity::workspaceRootEntity) }
      // The fileAddress and projectRootAddress flag sets differ only in the fourth flag, while
      // workspaceRootEntity uses a different set.
      RTdeclareAttribute(VenvEntity::fileAddress,"fleet.workspace.python.VenvEntity/fileAddress",RTSchemaConstructor(false,false,true,true,false,false,true,false))
      RTdeclareAttribute(VenvEntity::projectRootAddress,"fleet.workspace.python.VenvEntity/projectRootAddress",RTSchemaConstructor(false,false,true,false,false,false,true,false))
      RTdeclareAttribute(VenvEntity::workspaceRootEntity,"fleet.workspace.python.VenvEntity/workspaceRootEntity",RTSchemaConstructor(false,true,false,false,false,true,true,false))
      // The non-null assertions depend on the three declarations above; each id is widened to Long
      // in the order the schema constructor takes them.
      return VenvEntityGeneratedSchema(RTfindAttribute(VenvEntity::fileAddress)!!.toLong(),RTfindAttribute(VenvEntity::projectRootAddress)!!.toLong(),RTfindAttribute(VenvEntity::workspaceRootEntity)!!.toLong())
   }

}
