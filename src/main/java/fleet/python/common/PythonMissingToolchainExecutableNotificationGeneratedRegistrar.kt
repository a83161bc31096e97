/*
 * Registers the PythonMissingToolchainExecutableNotification schema with the entity database. It
 * names the supertypes and binds each property to an attribute that already exists for it. It then
 * declares the three attributes under qualified names and reads back their ids to build the
 * factory. The declarations must come before that final step, because the final lookups use !! to
 * get each attribute.
 */
package fleet.python.common

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.common.notifications.SharedNotificationEntity

object PythonMissingToolchainExecutableNotificationGeneratedRegistrar : SchemaRegistrar{
   override fun SchemaBuilder.`registerSchema`(): EntityFactory {
      RTsuperclass(LegacyEntity::class)
      RTsuperclass(SharedNotificationEntity::class)
      RTsuperclass(PythonMissingToolchainExecutableNotification::class)
      // RTfindAttribute gives null when no attribute is known yet for the property, and then
      // nothing is bound.
      RTfindAttribute(PythonMissingToolchainExecutableNotification::settingsKey)?.let { RTaddPropertyToAttribute(it,PythonMissingToolchainExecutableNotification::settingsKey) }
      RTfindAttribute(PythonMissingToolchainExecutableNotification::hostId)?.let { RTaddPropertyToAttribute(it,PythonMissingToolchainExecutableNotification::hostId) }
      RTfindAttribute(PythonMissingToolchainExecutableNotification::title)?.let { RTaddPropertyToAttribute(it,PythonMissingToolchainExecutableNotification::title) }
      // These flags differ from those of hostId and title only in the third one, and settingsKey
      // is the one property marked @Indexed in the interface.
      RTdeclareAttribute(PythonMissingToolchainExecutableNotification::settingsKey,"fleet.python.common.PythonMissingToolchainExecutableNotification/settingsKey",RTSchemaConstructor(false,false,true,false,false,false,true,false))
      RTdeclareAttribute(PythonMissingToolchainExecutableNotification::hostId,"fleet.python.common.PythonMissingToolchainExecutableNotification/hostId",RTSchemaConstructor(false,false,false,false,false,false,true,false))
      RTdeclareAttribute(PythonMissingToolchainExecutableNotification::title,"fleet.python.common.PythonMissingToolchainExecutableNotification/title",RTSchemaConstructor(false,false,false,false,false,false,true,false))
      // Ids go in the constructor's order: settingsKey, hostId, title. A missing attribute makes
      // !! throw NullPointerException.
      return PythonMissingToolchainExecutableNotificationGeneratedSchema(RTfindAttribute(PythonMissingToolchainExecutableNotification::settingsKey)!!.toLong(),RTfindAttribute(PythonMissingToolchainExecutableNotification::hostId)!!.toLong(),RTfindAttribute(PythonMissingToolchainExecutableNotification::title)!!.toLong())
   }

}
