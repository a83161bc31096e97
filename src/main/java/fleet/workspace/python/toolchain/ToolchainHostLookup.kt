/*
 * Wraps a host id as a no-argument function that resolves its Host, which may be null.
 */
package fleet.workspace.python.toolchain

import fleet.api.HostId
import fleet.common.topology.Host

internal class ToolchainHostLookup(
  private val hostId: HostId
) : () -> Host? {
  override fun invoke(): Host? = Host.lookup(hostId)
}
