/*
 * Declares a rhizomedb entity whose file address is unique and indexed and whose project root
 * address is indexed; it is deleted along with its workspace root entity.
 */
package fleet.workspace.python

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.Indexed
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.Unique

import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity

interface VenvEntity : LegacyEntity {
  @Indexed
  @Unique
  var fileAddress: FileAddress

  @Indexed
  var projectRootAddress: FileAddress

  @CascadeDeleteBy
  var workspaceRootEntity: SharedWorkspaceRootEntity
}
