// Stand-in for the host IDE platform: toolchain descriptions and their providers.
package fleet.toolchain.protocol

import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity

class ToolchainDescription(val fileAddress: FileAddress, val properties: Map<String, String>)

/** Asked by the host, before a task in a project root launches, for the toolchain under [key]. */
class ToolchainProviderEntity : Entity {
  lateinit var key: String
  lateinit var describe: suspend (SharedProjectRootEntity) -> ToolchainDescription?
}
