package fleet.python.common

import com.jetbrains.rhizomedb.Indexed
import com.jetbrains.rhizomedb.Unique
import fleet.api.FileAddress
import fleet.common.notifications.SharedNotificationEntity

/** An interpreter that failed to run. */
interface PythonToolchainErrorNotification : SharedNotificationEntity {
  override var title: String
  var description: String

  @Indexed
  @Unique
  var executableAddress: FileAddress

  /** Set when the user asks to run the interpreter again. */
  var waitingForRetry: Boolean
}
