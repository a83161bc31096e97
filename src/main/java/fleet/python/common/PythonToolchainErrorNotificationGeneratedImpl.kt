/*
 * Backs a PythonToolchainErrorNotification entity with database storage. All four properties read
 * through RTget and write through RTset, using the attribute ids held in entitySchema, which the
 * registrar supplies.
 */
package fleet.python.common

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.api.FileAddress

class PythonToolchainErrorNotificationGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: PythonToolchainErrorNotificationGeneratedSchema) : BaseEntity(eid, PythonToolchainErrorNotification::class, initialized), PythonToolchainErrorNotification {
  override var title: String
    get() {
      return RTget(this, entitySchema.titleAttr) as String
    }
    set(value) {
      RTset(this, entitySchema.titleAttr, value)
    }
  override var description: String
    get() {
      return RTget(this, entitySchema.descriptionAttr) as String
    }
    set(value) {
      RTset(this, entitySchema.descriptionAttr, value)
    }
  override var executableAddress: FileAddress
    get() {
      return RTget(this, entitySchema.executableAddressAttr) as FileAddress
    }
    set(value) {
      RTset(this, entitySchema.executableAddressAttr, value)
    }
  override var waitingForRetry: Boolean
    get() {
      // A null stored value makes the Boolean cast throw, so waitingForRetry must be set before it
      // is read.
      return RTget(this, entitySchema.waitingForRetryAttr) as Boolean
    }
    set(value) {
      RTset(this, entitySchema.waitingForRetryAttr, value)
    }
}
