/*
 * Registers the PythonToolchainErrorNotification schema. It declares the supertypes and binds
 * properties to attributes that already exist. It then declares the four attributes under names of
 * the form package.Type/property and returns a factory built from their ids. Each property gets
 * both a lookup that may bind it and a declaration, and the final !! lookups depend on the
 * declarations having run first.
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

object PythonToolchainErrorNotificationGeneratedRegistrar : SchemaRegistrar{
   override fun SchemaBuilder.`registerSchema`(): EntityFactory {
      RTsuperclass(LegacyEntity::class)
      RTsuperclass(SharedNotificationEntity::class)
      RTsuperclass(PythonToolchainErrorNotification::class)
      // title overrides a property of SharedNotificationEntity, which is declared as a supertype
      // just above. The lookup binds title only when an attribute for it is already found.
      RTfindAttribute(PythonToolchainErrorNotification::title)?.let { RTaddPropertyToAttribute(it,PythonToolchainErrorNotification::title) }
      RTfindAttribute(PythonToolchainErrorNotification::description)?.let { RTaddPropertyToAttribute(it,PythonToolchainErrorNotification::description) }
      RTfindAttribute(PythonToolchainErrorNotification::executableAddress)?.let { RTaddPropertyToAttribute(it,PythonToolchainErrorNotification::executableAddress) }
      RTfindAttribute(PythonToolchainErrorNotification::waitingForRetry)?.let { RTaddPropertyToAttribute(it,PythonToolchainErrorNotification::waitingForRetry) }
      RTdeclareAttribute(PythonToolchainErrorNotification::title,"fleet.python.common.PythonToolchainErrorNotification/title",RTSchemaConstructor(false,false,false,false,false,false,true,false))
      RTdeclareAttribute(PythonToolchainErrorNotification::description,"fleet.python.common.PythonToolchainErrorNotification/description",RTSchemaConstructor(false,false,false,false,false,false,true,false))
      // Its third and fourth flags are true, unlike those of the other three attributes, and
      // executableAddress is the property marked @Indexed and @Unique.
      RTdeclareAttribute(PythonToolchainErrorNotification::executableAddress,"fleet.python.common.PythonToolchainErrorNotification/executableAddress",RTSchemaConstructor(false,false,true,true,false,false,true,false))
      RTdeclareAttribute(PythonToolchainErrorNotification::waitingForRetry,"fleet.python.common.PythonToolchainErrorNotification/waitingForRetry",RTSchemaConstructor(false,false,false,false,false,false,true,false))
      // Ids go in the constructor's order: title, description, executableAddress, waitingForRetry.
      // Swapping two would make the properties read the wrong attributes.
      return PythonToolchainErrorNotificationGeneratedSchema(RTfindAttribute(PythonToolchainErrorNotification::title)!!.toLong(),RTfindAttribute(PythonToolchainErrorNotification::description)!!.toLong(),RTfindAttribute(PythonToolchainErrorNotification::executableAddress)!!.toLong(),RTfindAttribute(PythonToolchainErrorNotification::waitingForRetry)!!.toLong())
   }

}
