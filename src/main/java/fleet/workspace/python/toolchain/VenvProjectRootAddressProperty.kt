package fleet.workspace.python.toolchain

import fleet.api.FileAddress
import fleet.workspace.python.VenvEntity

import kotlin.reflect.KMutableProperty1

// Reference to the project root address of a virtual environment entity.
private object VenvProjectRootAddressProperty : KMutableProperty1<VenvEntity, FileAddress> by VenvEntity::projectRootAddress
