/*
 * Private to this file, it forwards deletion of a missing-toolchain notification from a change
 * scope into DeleteNotificationSharedAlt.
 */
package fleet.workspace.python.toolchain

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.shared
import fleet.python.common.PythonMissingToolchainExecutableNotification

private class DeleteNotificationChangeAlt(private val notification: PythonMissingToolchainExecutableNotification) :
  (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    change.shared(DeleteNotificationSharedAlt(notification))
  }
}
