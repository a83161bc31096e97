/*
 * Singleton function object whose invocation does nothing at all.
 */
package fleet.workspace.python.toolchain

private object SpecialLogger : () -> Unit {
  override fun invoke() {
  }
}
