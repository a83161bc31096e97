// Stand-in for the host IDE platform: the receiver form of parseToFileAddress.
package fleet.common.topology

import fleet.api.FileAddress

suspend fun Filesystem.parseToFileAddress(path: String, base: FileAddress): Result<FileAddress> = parseToFileAddress(this, path, base)
