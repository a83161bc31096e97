/*
 * Registers the plugin under its companion-object key; loading it runs four contribution setups,
 * in a fixed order, within the contribution scope.
 */
package fleet.workspace.python

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

class PythonWorkspacePlugin : Plugin<Unit> {
  companion object : Plugin.Key<Unit>

  override val key: Plugin.Key<Unit> = PythonWorkspacePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    createDjangoRunAnythingProvider()
    createPythonLauncher()
    createSingleton()
    pythonToolchain()
  }
}
