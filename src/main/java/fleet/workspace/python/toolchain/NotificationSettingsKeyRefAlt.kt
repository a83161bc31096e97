/*
 * File-private duplicate of the same settingsKey property reference.
 */
package fleet.workspace.python.toolchain

import fleet.python.common.PythonMissingToolchainExecutableNotification

private val NotificationSettingsKeyRefAlt = PythonMissingToolchainExecutableNotification::settingsKey
