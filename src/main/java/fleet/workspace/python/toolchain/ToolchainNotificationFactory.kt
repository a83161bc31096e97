/*
 * Produces the missing-toolchain-executable notification for one settings key and host as a
 * function of a ChangeScope, so it can be passed wherever such a factory is expected. Both the
 * lookup and any creation run inside change.shared.
 */
package fleet.workspace.python.toolchain

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.lookup

import fleet.api.HostId
import fleet.common.notifications.initSharedNotification
import fleet.common.settings.SettingsKey
import fleet.common.topology.Host
import fleet.kernel.shared
import fleet.python.common.PythonMissingToolchainExecutableNotification
import fleet.util.singleOrNullOrThrow

internal class ToolchainNotificationFactory(
  private val settingsKey: SettingsKey<String>,
  private val hostId: HostId,
  private val host: Host,
  private val errorTitle: String
) : (ChangeScope) -> PythonMissingToolchainExecutableNotification {
  // Reuses the notification already shared for this settings key and host, otherwise creates one.
  override fun invoke(change: ChangeScope): PythonMissingToolchainExecutableNotification = change.shared {
    // Finds notifications by settings key, then keeps the one for this host; more than one match
    // for the host throws instead of choosing one.
    settingsKey.key.lookup(PythonMissingToolchainExecutableNotification::settingsKey)
      .singleOrNullOrThrow { it.hostId == hostId }
      ?: new(PythonMissingToolchainExecutableNotification::class) {
        initSharedNotification()
        this.hostId = host.hostId
        // The qualified this is needed because, inside the builder, settingsKey names the
        // notification's own property.
        this.settingsKey = this@ToolchainNotificationFactory.settingsKey.key
        this.title = errorTitle
      }
  }
}
