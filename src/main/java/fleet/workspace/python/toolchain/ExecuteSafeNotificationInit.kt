/*
 * Initializer the upsert runs on a newly created error notification, setting its text and
 * executable address.
 */
package fleet.workspace.python.toolchain

import fleet.api.FileAddress
import fleet.python.common.PythonToolchainErrorNotification

internal class ExecuteSafeNotificationInit(
  private val title: String,
  private val desc: String,
  private val executable: FileAddress,
) : (PythonToolchainErrorNotification) -> Unit {
  override fun invoke(notification: PythonToolchainErrorNotification) {
    notification.title = title
    notification.description = desc
    notification.executableAddress = executable
    // Cleared so ExecuteSafeRetryCheck stays false while the notification exists.
    notification.waitingForRetry = false
  }
}
