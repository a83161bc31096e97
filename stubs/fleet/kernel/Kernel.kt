// Stand-in for the host IDE platform: changes run at once on the in-memory store; waits poll.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import kotlinx.coroutines.delay
import kotlin.reflect.KClass

interface SharedChangeScope {
  fun <E : Entity> new(entityClass: KClass<E>, init: E.() -> Unit): E
  fun delete(entity: Entity)
}

suspend fun <T> change(body: ChangeScope.() -> T): T = synchronized(Db) { Db.body() }

/** The stand-in shares one store, so shared changes go to it too. */
private object SharedScope : SharedChangeScope {
  override fun <E : Entity> new(entityClass: KClass<E>, init: E.() -> Unit): E = Db.new(entityClass, init)
  override fun delete(entity: Entity) = with(Db) { entity.delete() }
}

fun <T> ChangeScope.shared(body: SharedChangeScope.() -> T): T = SharedScope.body()

suspend fun <T> waitForNotNullWithTimeoutOrNull(timeoutMs: Long = 10000L, body: () -> T?): T? {
  val end = System.currentTimeMillis() + timeoutMs
  while (true) {
    body()?.let { return it }
    if (System.currentTimeMillis() > end) return null
    delay(20)
  }
}
