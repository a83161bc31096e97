/*
 * Shared-scope step invoked by DeleteNotificationChangeAlt; it deletes the given notification with
 * the same code as DeleteNotificationShared.
 */
package fleet.workspace.python.toolchain

import fleet.kernel.SharedChangeScope
import fleet.python.common.PythonMissingToolchainExecutableNotification

internal class DeleteNotificationSharedAlt(private val notification: PythonMissingToolchainExecutableNotification) :
  (SharedChangeScope) -> Unit {
  override fun invoke(scope: SharedChangeScope) {
    scope.delete(notification)
  }
}
