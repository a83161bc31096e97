package fleet.workspace.python

/**
 * Carries the order and type attribute ids and builds a FlaskPreprocessor entity for each eid.
 */
internal class FlaskPreprocessorGeneratedSchema(val orderAttr: Long, val typeAttr: Long) : com.jetbrains.rhizomedb.impl.EntityFactory {
  override fun create(eid: Int, initialized: Boolean): com.jetbrains.rhizomedb.Entity
  {
    return FlaskPreprocessorGeneratedImpl(eid, initialized, this)
  }
}
