// Stand-in for the host IDE platform: settings come from a plain JSON file, settings.json, in the project folder.
package fleet.common.settings

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.common.topology.Host
import fleet.util.serialization.defaultJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.File

const val SETTINGS_FILE_NAME = "settings.json"

sealed class SettingsFileLocation {
  /** The settings file of the project folder [file]. */
  class Project(val file: FileAddress) : SettingsFileLocation()
  object Host : SettingsFileLocation()
}

class SettingsFile(val location: SettingsFileLocation)

class SettingsKey<T>(val key: String, val serializer: KSerializer<T>, val default: T)

fun readSettings(dir: File?): JsonObject =
  dir?.resolve(SETTINGS_FILE_NAME)?.takeIf { it.isFile }?.let { defaultJson.parseToJsonElement(it.readText()).jsonObject } ?: JsonObject(emptyMap())

private fun <T> SettingsKey<T>.valueIn(settings: JsonObject): T =
  settings[key]?.let { runCatching { defaultJson.decodeFromJsonElement(serializer, it) }.getOrNull() } ?: default

fun querySettingKeyOnHost(hostId: HostId, settingsKey: SettingsKey<String>): String =
  settingsKey.valueIn(readSettings(Host.lookup(hostId)?.settingsDir))

suspend fun <T> querySettingsKey(settingsKey: SettingsKey<T>, projectDir: FileAddress): T =
  settingsKey.valueIn(readSettings(File(projectDir.path.joinToString())))
