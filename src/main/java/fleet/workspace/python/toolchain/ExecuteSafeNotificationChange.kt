/*
 * Entry point for a change scope. It moves into the shared scope and returns the executable's
 * error notification through ExecuteSafeNotificationUpsert, which updates an existing one or
 * creates it.
 */
package fleet.workspace.python.toolchain

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.kernel.shared
import fleet.python.common.PythonToolchainErrorNotification

internal class ExecuteSafeNotificationChange(
  private val executable: FileAddress,
  private val title: String,
  private val desc: String,
) :
  (ChangeScope) -> PythonToolchainErrorNotification {
  override fun invoke(change: ChangeScope): PythonToolchainErrorNotification =
    change.shared(ExecuteSafeNotificationUpsert(executable, title, desc))
}
