/*
 * Runs inside the shared change scope and deletes the given missing-toolchain notification entity;
 * DeleteNotificationChange invokes it.
 */
package fleet.workspace.python.toolchain

import fleet.kernel.SharedChangeScope
import fleet.python.common.PythonMissingToolchainExecutableNotification

internal class DeleteNotificationShared(private val notification: PythonMissingToolchainExecutableNotification) :
  (SharedChangeScope) -> Unit {
  override fun invoke(scope: SharedChangeScope) {
    scope.delete(notification)
  }
}
