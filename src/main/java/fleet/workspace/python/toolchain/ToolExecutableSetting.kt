/*
 * Reads a string setting on the given host on every invocation by delegating to
 * querySettingKeyOnHost.
 */
package fleet.workspace.python.toolchain

import fleet.api.HostId
import fleet.common.settings.SettingsKey
import fleet.common.settings.querySettingKeyOnHost

internal class ToolExecutableSetting(private val hostId: HostId, private val settingsKey: SettingsKey<String>) :
  () -> String {
  override operator fun invoke(): String = querySettingKeyOnHost(hostId, settingsKey)
}
