// Stand-in for the host IDE platform: the process service of a host.
package fleet.common

import fleet.api.ExecApi
import fleet.common.topology.Host

class ExecService(private val host: Host) : ExecApi {
  override val os get() = host.os
  override val environment get() = host.environment
}
