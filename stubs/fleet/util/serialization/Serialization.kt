// Stand-in for the host IDE platform: the host's JSON settings.
package fleet.util.serialization

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

val defaultJson = Json { ignoreUnknownKeys = true }

fun <T> JsonElement.lenientDecodeOrNull(deserializer: DeserializationStrategy<T>): T? =
  runCatching { defaultJson.decodeFromJsonElement(deserializer, this) }.getOrNull()
