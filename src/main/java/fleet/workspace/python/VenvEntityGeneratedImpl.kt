/*
 * Implements VenvEntity by routing each property through the runtime get and set calls, using the
 * attribute ids held by the schema object that created the instance.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity

class VenvEntityGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: VenvEntityGeneratedSchema) : BaseEntity(eid, VenvEntity::class, initialized), VenvEntity {
  override var fileAddress: FileAddress
    get() {
      // Every instance made by one schema reads the same attribute id; the cast fails if the value
      // stored under it has another type.
      return RTget(this, entitySchema.fileAddressAttr) as FileAddress
    }
    set(value) {
      RTset(this, entitySchema.fileAddressAttr, value)
    }

  override var projectRootAddress: FileAddress
    get() {
      return RTget(this, entitySchema.projectRootAddressAttr) as FileAddress
    }
    set(value) {
      RTset(this, entitySchema.projectRootAddressAttr, value)
    }

  override var workspaceRootEntity: SharedWorkspaceRootEntity
    get() {
      return RTget(this, entitySchema.workspaceRootEntityAttr) as SharedWorkspaceRootEntity
    }
    set(value) {
      RTset(this, entitySchema.workspaceRootEntityAttr, value)
    }
}
