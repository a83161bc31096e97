package fleet.workspace.python.toolchain

import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.kernel.SharedChangeScope
import fleet.python.common.PythonToolchainErrorNotification

internal class ExecuteSafeNotificationUpsert(
  private val executable: FileAddress,
  private val title: String,
  private val desc: String,
) : (SharedChangeScope) -> PythonToolchainErrorNotification {
  override fun invoke(scope: SharedChangeScope): PythonToolchainErrorNotification {
    // Looks up a notification keyed by this executable; null when none exists, and then a new one
    // is created.
    val existingNotification = executable.lookupOne(ExecutableAddressRef)
    existingNotification?.let {
      it.title = title
      it.description = desc
      it.waitingForRetry = false
    }
    // The new entity gets the same title, description and address through
    // ExecuteSafeNotificationInit.
    return existingNotification ?: scope.new(PythonToolchainErrorNotification::class) {
      ExecuteSafeNotificationInit(this@ExecuteSafeNotificationUpsert.title, desc, executable)(this)
    }
  }
}
