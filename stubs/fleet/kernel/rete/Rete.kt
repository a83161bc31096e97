// Stand-in for the host IDE platform: queries answer at once with their current value.
package fleet.kernel.rete

class Match<T>(val value: T)

class Query<T>(val value: T)

suspend fun <T> Query<T>.first(): T = value
