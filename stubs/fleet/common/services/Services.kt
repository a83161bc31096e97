// Stand-in for the host IDE platform: services are entities in the store, on the one host.
package fleet.common.services

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.HostId
import kotlin.reflect.KClass

suspend fun <T : Any> singleService(serviceClass: KClass<T>, location: HostId): T? = byEntityType(serviceClass).singleOrNull()
