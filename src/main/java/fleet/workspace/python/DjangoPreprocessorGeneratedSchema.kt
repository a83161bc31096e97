/*
 * Holds the attribute ids for order and type and creates DjangoPreprocessorGeneratedImpl entities
 * that read through them.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class DjangoPreprocessorGeneratedSchema(orderAttr: Long,typeAttr: Long) : EntityFactory {
   val orderAttr: Long
   val typeAttr: Long
  init {
    this.orderAttr = orderAttr
    this.typeAttr = typeAttr
  }
  override fun create(eid: Int, initialized: Boolean): Entity = DjangoPreprocessorGeneratedImpl(eid, initialized, this)
}
