/*
 * Predicate that is true once the error notification no longer exists or has its waitingForRetry
 * flag set.
 */
package fleet.workspace.python.toolchain

import com.jetbrains.rhizomedb.exists
import fleet.python.common.PythonToolchainErrorNotification

internal class ExecuteSafeRetryCheck(private val notification: PythonToolchainErrorNotification) :
  () -> Boolean {
  override fun invoke(): Boolean = !notification.exists() || notification.waitingForRetry
}
