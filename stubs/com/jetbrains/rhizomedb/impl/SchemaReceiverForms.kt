// Stand-in for the host IDE platform: the receiver forms of the schema calls.
package com.jetbrains.rhizomedb.impl

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

fun SchemaBuilder.RTsuperclass(superclass: KClass<*>) = RTsuperclass(this, superclass)
fun SchemaBuilder.RTfindAttribute(property: KProperty1<*, *>): Int? = RTfindAttribute(this, property)
fun SchemaBuilder.RTaddPropertyToAttribute(attribute: Int, property: KProperty1<*, *>) = RTaddPropertyToAttribute(this, attribute, property)
fun SchemaBuilder.RTdeclareAttribute(property: KProperty1<*, *>, name: String, schema: RTSchemaConstructor): Int = RTfindAttribute(this, property)!!
