package fleet.python.common

import com.jetbrains.rhizomedb.Indexed
import fleet.api.HostId
import fleet.common.notifications.SharedNotificationEntity

/** A conda, pipenv or poetry executable, set in the settings, that does not exist on its host. */
interface PythonMissingToolchainExecutableNotification : SharedNotificationEntity {
  @Indexed
  var settingsKey: String
  var hostId: HostId
  override var title: String
}
