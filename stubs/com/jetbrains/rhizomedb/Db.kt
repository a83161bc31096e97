// Stand-in for the host IDE platform: a plain in-memory entity store in place of the host's database.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

interface Entity
interface LegacyEntity : Entity

annotation class Indexed
annotation class Unique
annotation class CascadeDeleteBy

interface ChangeScope {
  fun <E : Entity> new(entityClass: KClass<E>, init: E.() -> Unit = {}): E
  fun Entity.delete()
}

/** The one store. Plug-in entity interfaces are built through their `<Name>GeneratedRegistrar`; host classes through their no-argument constructor. */
object Db : ChangeScope {
  val entities = CopyOnWriteArrayList<Entity>()
  private val factories = HashMap<KClass<*>, EntityFactory?>()
  private var nextEid = 1

  @Synchronized
  override fun <E : Entity> new(entityClass: KClass<E>, init: E.() -> Unit): E {
    val factory = factories.getOrPut(entityClass) {
      runCatching { Class.forName(entityClass.java.name + "GeneratedRegistrar") }.getOrNull()?.let {
        with(it.getField("INSTANCE").get(null) as SchemaRegistrar) { SchemaBuilder(entityClass).registerSchema() }
      }
    }
    @Suppress("UNCHECKED_CAST")
    val entity = (factory?.create(nextEid++, true) ?: entityClass.java.getDeclaredConstructor().newInstance()) as E
    return add(entity.apply(init))
  }

  fun <E : Entity> add(entity: E): E = entity.also { entities.add(it) }

  override fun Entity.delete() { entities.remove(this) }
  fun clear() = entities.clear()
}

class DbContext(val impl: Db) {
  companion object { val threadBound = DbContext(Db) }
}

fun <E : Any> byEntityType(entityClass: KClass<E>): List<E> = Db.entities.filterIsInstance(entityClass.java)

/** Entities whose [property] holds [value]; entities of other types are skipped. */
fun <E, V> lookup(property: KProperty1<E, V>, value: V): List<E> =
  @Suppress("UNCHECKED_CAST")
  Db.entities.filter { runCatching { property.get(it as E) }.getOrNull() == value }.map { it as E }

fun <E, V> V.lookup(property: KProperty1<E, V>): List<E> = lookup(property, this)
fun <E, V> lookupOne(property: KProperty1<E, V>, value: V): E? = lookup(property, value).firstOrNull()
fun <E, V> V.lookupOne(property: KProperty1<E, V>): E? = lookupOne(property, this)
fun <E, V> entities(attribute: KProperty1<E, V>, value: V): List<E> = lookup(attribute, value)
fun <E, V> entity(attribute: KProperty1<E, V>, value: V): E? = lookupOne(attribute, value)
fun Entity.exists(): Boolean = Db.entities.contains(this)
