// Stand-in for the host IDE platform: the stand-in host starts no IDE backends.
package fleet.plugins.intellij.workspace

suspend fun haveIntelliJBackends(): Boolean = false
