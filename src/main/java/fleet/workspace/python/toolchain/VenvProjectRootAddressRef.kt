/*
 * Attribute reference VenvsChangedCheck uses to find venvs by project root address.
 */
package fleet.workspace.python.toolchain

import fleet.workspace.python.VenvEntity

internal val VenvProjectRootAddressRef = VenvEntity::projectRootAddress
