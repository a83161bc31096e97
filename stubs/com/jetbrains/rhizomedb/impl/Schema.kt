// Stand-in for the host IDE platform: the schema and attribute calls that generated entity code makes.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** Attribute values live in [attributes], keyed by attribute id. */
abstract class BaseEntity(val eid: Int, val entityClass: KClass<out Entity>, val initialized: Boolean) : Entity {
  val attributes = HashMap<Long, Any?>()
  override fun toString() = "${entityClass.simpleName}#$eid"
}

interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

class SchemaBuilder(val entityClass: KClass<*>)

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

class RTSchemaConstructor(vararg val flags: Boolean)

/** The stand-in keys attributes by property name; an attribute is declared when first named. */
private val attributeIds = HashMap<String, Int>()

@Synchronized
private fun attributeId(property: KProperty1<*, *>): Int = attributeIds.getOrPut(property.name) { attributeIds.size + 1 }

// Supertypes need no record: the store finds entities by their JVM type.
fun RTsuperclass(builder: SchemaBuilder, superclass: KClass<*>) {}
fun RTfindAttribute(builder: SchemaBuilder, property: KProperty1<*, *>): Int? = attributeId(property)
fun RTaddPropertyToAttribute(builder: SchemaBuilder, attribute: Int, property: KProperty1<*, *>) {}

@Suppress("UNCHECKED_CAST")
fun <T> RTget(entity: Entity, attribute: Long): T = (entity as BaseEntity).attributes[attribute] as T
fun RTset(entity: Entity, attribute: Long, value: Any?) { (entity as BaseEntity).attributes[attribute] = value }

fun <E : Entity, V> lookupImpl(db: Db, property: KProperty1<E, V>, value: V, entityClass: KClass<E>): Set<E> =
  db.entities.filterIsInstance(entityClass.java).filter { property.get(it) == value }.toSet()
