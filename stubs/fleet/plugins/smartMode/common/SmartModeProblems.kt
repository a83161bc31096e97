// Stand-in for the host IDE platform: smart-mode problems of project roots.
package fleet.plugins.smartMode.common

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.byEntityType
import fleet.common.fs.SharedProjectRootEntity

enum class SmartModeProblemSeverity { Error, Warning }

data class ProblemData(val category: String = "", val title: String = "", val descriptor: String = "")

val emptyProblemData = ProblemData()
fun ProblemData.withCategory(category: String) = copy(category = category)
fun ProblemData.withTitle(title: String) = copy(title = title)
fun ProblemData.withDescriptor(descriptor: String) = copy(descriptor = descriptor)

class SmartModeProblemEntity : Entity {
  lateinit var id: String
  lateinit var projectRoot: SharedProjectRootEntity
  lateinit var severity: SmartModeProblemSeverity
  lateinit var data: ProblemData
}

fun createOrUpdateSmartModeProblemEntity(id: String, projectRoot: SharedProjectRootEntity, severity: SmartModeProblemSeverity, data: ProblemData) =
  (byEntityType(SmartModeProblemEntity::class).find { it.id == id && it.projectRoot == projectRoot }
   ?: Db.new(SmartModeProblemEntity::class) { this.id = id; this.projectRoot = projectRoot }).also {
    it.severity = severity
    it.data = data
  }
