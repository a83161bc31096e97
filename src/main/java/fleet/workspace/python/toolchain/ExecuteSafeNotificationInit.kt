package fleet.workspace.python.toolchain

import fleet.api.FileAddress
import fleet.python.common.PythonToolchainErrorNotification

internal class ExecuteSafeNotificationInit(
  private val title: String,
  private val desc: String,
  private val executable: FileAddress,
) : (PythonToolchainErrorNotification) -> Unit {
  /**
   * waitingForRetry starts false, so ExecuteSafeRetryCheck returns false until the flag is set or
   * the entity is removed.
   */
  override fun invoke(n: PythonToolchainErrorNotification) {
    n.title = title
    n.description = desc
    n.executableAddress = executable
    n.waitingForRetry = false
  }
}
