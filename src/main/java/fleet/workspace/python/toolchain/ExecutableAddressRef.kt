/*
 * Lookup key by which the upsert finds an executable's error notification.
 */
package fleet.workspace.python.toolchain

import fleet.python.common.PythonToolchainErrorNotification

internal val ExecutableAddressRef = PythonToolchainErrorNotification::executableAddress
