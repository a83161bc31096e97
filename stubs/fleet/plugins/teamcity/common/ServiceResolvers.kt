// Stand-in for the host IDE platform: services resolve straight from the store, so no resolver needs recording.
package fleet.plugins.teamcity.common

import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.TaskType

fun <T> ContributionScope.teamCityServiceResolvers(type: TaskType) {}
