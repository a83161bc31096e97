package fleet.workspace.python

/**
 * Database entity for FlaskPreprocessor. order and type are read and written through attribute
 * ids held by entitySchema. preprocess forwards to the interface default.
 */
internal class FlaskPreprocessorGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: FlaskPreprocessorGeneratedSchema) : com.jetbrains.rhizomedb.impl.BaseEntity(eid, FlaskPreprocessor::class, initialized), FlaskPreprocessor {
  override var order: Int?
    get() { return com.jetbrains.rhizomedb.impl.RTget(this, entitySchema.orderAttr) as Int?} 
    set(value) { com.jetbrains.rhizomedb.impl.RTset(this, entitySchema.orderAttr, value) }
  override var type: fleet.protocol.run.TaskType
    get() { return com.jetbrains.rhizomedb.impl.RTget(this, entitySchema.typeAttr) as fleet.protocol.run.TaskType} 
    set(value) { com.jetbrains.rhizomedb.impl.RTset(this, entitySchema.typeAttr, value) }
  override suspend fun preprocess(runTask: fleet.protocol.run.RunTask): fleet.protocol.run.RunTask
  { return super<FlaskPreprocessor>.preprocess(runTask)}
  }
