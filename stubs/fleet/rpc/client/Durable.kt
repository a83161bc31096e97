// Stand-in for the host IDE platform: there is no remote call to retry, so the block just runs.
package fleet.rpc.client

suspend fun <T> durable(block: suspend () -> T): T = block()
