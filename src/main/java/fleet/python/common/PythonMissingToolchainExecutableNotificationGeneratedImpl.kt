/*
 * Backs a PythonMissingToolchainExecutableNotification entity with database storage. Each property
 * getter and setter calls RTget or RTset with the matching attribute id from entitySchema, and the
 * registrar fills in those ids when the schema is registered.
 */
package fleet.python.common

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.api.HostId

class PythonMissingToolchainExecutableNotificationGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: PythonMissingToolchainExecutableNotificationGeneratedSchema) : BaseEntity(eid, PythonMissingToolchainExecutableNotification::class, initialized), PythonMissingToolchainExecutableNotification {
  override var settingsKey: String
    get() {
      // If RTget yields null, the non-null cast throws instead of returning null.
      return RTget(this, entitySchema.settingsKeyAttr) as String
    }
    set(value) {
      RTset(this, entitySchema.settingsKeyAttr, value)
    }
  override var hostId: HostId
    get() {
      return RTget(this, entitySchema.hostIdAttr) as HostId
    }
    set(value) {
      RTset(this, entitySchema.hostIdAttr, value)
    }
  override var title: String
    get() {
      return RTget(this, entitySchema.titleAttr) as String
    }
    set(value) {
      RTset(this, entitySchema.titleAttr, value)
    }
}
