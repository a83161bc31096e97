/*
 * Keeps the four attribute ids and, for each entity id, makes an impl that receives this schema so
 * its properties can find their attributes.
 */
package fleet.python.common

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class PythonToolchainErrorNotificationGeneratedSchema(val titleAttr: Long,val descriptionAttr: Long,val executableAddressAttr: Long,val waitingForRetryAttr: Long) : EntityFactory{
   override fun `create`(eid: Int, initialized: Boolean): Entity {
      return PythonToolchainErrorNotificationGeneratedImpl(eid,initialized, this)
   }

}
