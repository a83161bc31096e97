// Stand-in for the host IDE platform: plug-in loading.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import kotlin.reflect.KClass

interface Plugin<T> {
  interface Key<T>
  val key: Key<T>
  fun ContributionScope.load(pluginScope: PluginScope)
}

class PluginScope(val key: Plugin.Key<*>)

/** Entities that a plug-in contributes while it loads. */
class ContributionScope(val pluginScope: PluginScope) {
  fun <E : Entity> new(entityClass: KClass<E>, init: E.() -> Unit = {}): E = Db.new(entityClass, init)
}

private val pluginScopes = HashMap<Plugin.Key<*>, PluginScope>()

fun findPluginScope(key: Plugin.Key<*>): PluginScope = pluginScopes.getValue(key)

fun loadPlugin(plugin: Plugin<*>) {
  val scope = PluginScope(plugin.key).also { pluginScopes[plugin.key] = it }
  with(plugin) { ContributionScope(scope).load(scope) }
}
