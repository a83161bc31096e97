// Stand-in for the host IDE platform: the record that a debugger is ready for its session.
package fleet.workspace.debug

import com.jetbrains.rhizomedb.Entity
import fleet.common.debug.DebugSessionEntity

class SessionInfoEntity : Entity {
  lateinit var sessionEntity: DebugSessionEntity
}
