package fleet.workspace.python

/**
 * Carries the order and type attribute ids and builds a FastApiPreprocessor entity for each eid.
 */
internal class FastApiPreprocessorGeneratedSchema(val orderAttr: Long, val typeAttr: Long) : com.jetbrains.rhizomedb.impl.EntityFactory {
  override fun create(eid: Int, initialized: Boolean): com.jetbrains.rhizomedb.Entity
  {
    return FastApiPreprocessorGeneratedImpl(eid, initialized, this)
  }
}
