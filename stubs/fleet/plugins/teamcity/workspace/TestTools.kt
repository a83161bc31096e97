// Stand-in for the host IDE platform: which runs of a task type count as test runs.
package fleet.plugins.teamcity.workspace

import com.jetbrains.rhizomedb.Entity
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.TaskType

class Node(val meta: Map<String, String>)

class TestWorkspaceTools : Entity {
  lateinit var taskType: TaskType
  var outputParser: ((Node) -> Boolean)? = null
  var replacesTestNodes = false

  /** Output of the nodes that [predicate] accepts is parsed as test results. */
  fun testOutputParser(predicate: (Node) -> Boolean) { outputParser = predicate }
  fun testNodeReplacer() { replacesTestNodes = true }
}

fun ContributionScope.withTeamCityTestWorkspaceTools(type: TaskType, block: TestWorkspaceTools.() -> Unit) {
  new(TestWorkspaceTools::class) {
    taskType = type
    block()
  }
}
