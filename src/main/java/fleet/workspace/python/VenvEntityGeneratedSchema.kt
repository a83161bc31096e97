/*
 * Holds the three attribute ids resolved at registration, and acts as the factory that wraps an
 * entity id in a VenvEntityGeneratedImpl sharing this schema.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class VenvEntityGeneratedSchema(val fileAddressAttr: Long,val projectRootAddressAttr: Long,val workspaceRootEntityAttr: Long) : EntityFactory{
   override fun `create`(eid: Int, initialized: Boolean): Entity {
      return VenvEntityGeneratedImpl(eid,initialized, this)
   }

}
