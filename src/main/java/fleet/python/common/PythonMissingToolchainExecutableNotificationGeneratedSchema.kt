/*
 * Keeps the three attribute ids and, for each entity id, makes an impl that receives this schema
 * so its properties can find their attributes.
 */
package fleet.python.common

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class PythonMissingToolchainExecutableNotificationGeneratedSchema(val settingsKeyAttr: Long,val hostIdAttr: Long,val titleAttr: Long) : EntityFactory{
   override fun `create`(eid: Int, initialized: Boolean): Entity {
      return PythonMissingToolchainExecutableNotificationGeneratedImpl(eid,initialized, this)
   }

}
