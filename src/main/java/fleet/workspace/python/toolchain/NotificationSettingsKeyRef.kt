/*
 * Property reference to a missing-toolchain notification's settingsKey attribute.
 */
package fleet.workspace.python.toolchain

import fleet.python.common.PythonMissingToolchainExecutableNotification

internal val NotificationSettingsKeyRef = PythonMissingToolchainExecutableNotification::settingsKey
