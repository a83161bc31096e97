/*
 * Factory that makes a PythonRunPreprocessorGeneratedImpl for each eid. It passes itself in, so
 * every entity reads order and type through these attribute ids.
 */
package fleet.workspace.python

internal class PythonRunPreprocessorGeneratedSchema(val orderAttr: Long, val typeAttr: Long) : com.jetbrains.rhizomedb.impl.EntityFactory {
  override fun create(eid: Int, initialized: Boolean): com.jetbrains.rhizomedb.Entity
  {
    return PythonRunPreprocessorGeneratedImpl(eid, initialized, this)
  }
}
