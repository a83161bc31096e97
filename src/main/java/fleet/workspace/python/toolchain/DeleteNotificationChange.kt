/*
 * Wraps deletion of a missing-toolchain notification as a change-scope function that forwards the
 * work into the shared scope.
 */
package fleet.workspace.python.toolchain

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.shared
import fleet.python.common.PythonMissingToolchainExecutableNotification

internal class DeleteNotificationChange(private val notification: PythonMissingToolchainExecutableNotification) :
  (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    change.shared(DeleteNotificationShared(notification))
  }
}
