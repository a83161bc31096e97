package fleet.workspace.python

import fleet.kernel.plugins.ContributionScope

fun ContributionScope.createDjangoRunAnythingProvider() {
  new(DjangoWorkspaceRunAnythingProvider::class)
}

/** The one PythonProjectConfigurator of the workspace. */
fun ContributionScope.createSingleton() {
  new(PythonProjectConfigurator::class)
}
