/*
 * Predicate that is true when the missing-toolchain notification is gone, or when the venvs under
 * a project root differ from a captured snapshot.
 */
package fleet.workspace.python.toolchain

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.common.fs.SharedProjectRootEntity
import fleet.python.common.PythonMissingToolchainExecutableNotification
import fleet.workspace.python.VenvEntity

internal class VenvsChangedCheck(
  private val notification: PythonMissingToolchainExecutableNotification,
  private val projectRoot: SharedProjectRootEntity,
  private val venvs: Set<VenvEntity>,
) : () -> Boolean {
  /**
   * Looks up every VenvEntity whose project root address equals this root in the thread-bound
   * database. It compares the result with the captured set by equality, so any added or removed
   * venv makes the check true.
   */
  override operator fun invoke(): Boolean =
    !notification.exists() ||
    lookupImpl(DbContext.threadBound.impl, VenvProjectRootAddressRef, projectRoot.fileAddress, VenvEntity::class) != venvs
}
