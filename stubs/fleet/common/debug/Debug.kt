// Stand-in for the host IDE platform: a debug session and a plain debugger that listens on the session's port.
package fleet.common.debug

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import fleet.common.run.api.RunNodeEntity
import fleet.workspace.debug.SessionInfoEntity
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class DebugSessionEntity : Entity {
  lateinit var parent: RunNodeEntity
  lateinit var debuggerId: String
  var port = 0
  /** What the connected debugger client said when it connected. */
  @Volatile var client: String? = null
}

/** Listens on the port that [configuration] names; the session info appears once it listens. */
fun createDebugSessionEntity(debuggerId: String, configuration: JsonElement, runNode: RunNodeEntity, isRepl: Boolean): DebugSessionEntity {
  val session = Db.new(DebugSessionEntity::class) {
    parent = runNode
    this.debuggerId = debuggerId
    port = configuration.jsonObject.getValue("port").jsonPrimitive.int
  }
  thread(isDaemon = true) {
    runCatching {
      ServerSocket(session.port, 1, InetAddress.getLoopbackAddress()).use { server ->
        Db.new(SessionInfoEntity::class) { sessionEntity = session }
        server.soTimeout = 120_000
        server.accept().use { session.client = it.getInputStream().bufferedReader().readLine() }
      }
    }
  }
  return session
}
