/*
 * Entity implementation of DjangoPreprocessor stored in rhizomedb. Order and type are read and
 * written through the attribute ids held by the schema, and preprocessing uses the interface's
 * default conversion.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.impl.BaseEntity

internal class DjangoPreprocessorGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: DjangoPreprocessorGeneratedSchema) : BaseEntity(eid, DjangoPreprocessor::class, initialized), DjangoPreprocessor {
   override var order: Int?
   get() = com.jetbrains.rhizomedb.impl.RTget(this, entitySchema.orderAttr)
   set(value) = com.jetbrains.rhizomedb.impl.RTset(this, entitySchema.orderAttr, value)
   
      override var type: fleet.protocol.run.TaskType
   get() = com.jetbrains.rhizomedb.impl.RTget(this, entitySchema.typeAttr)
   set(value) = com.jetbrains.rhizomedb.impl.RTset(this, entitySchema.typeAttr, value)
   override suspend fun preprocess(
    runTask: fleet.protocol.run.RunTask
  ): fleet.protocol.run.RunTask {

      // The qualified super call picks DjangoPreprocessor's default body, so the entity and the
      // interface share one conversion.
      return super<DjangoPreprocessor>.preprocess(runTask)

  }
   
   
   
   
   
}
