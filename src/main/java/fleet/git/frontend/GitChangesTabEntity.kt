/*
 * Rhizome database entity for a Git changes tab, reading an optional selected repository, a
 * required commit editor and optional sync lists through attributes declared in its companion
 * object. The reference flags tie its lifetime to the commit editor and tie the sync lists'
 * lifetime to the tab.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.common.document.EditorEntity

class GitChangesTabEntity(override val eid: EID) : Entity {
  val selectedRepository: FileAddress? by SelectedRepositoryAttr
  val commitEditor: EditorEntity by CommitEditorAttr
  internal val syncLists: GitSyncListsEntity? by SyncListsAttr

  companion object : EntityType<GitChangesTabEntity>(
    GitChangesTabEntity::class,
    ::GitChangesTabEntity
  ) {
    val SelectedRepositoryAttr = optionalValue("selectedRepository", FileAddress.serializer())
    /**
     * CASCADE_DELETE_BY means deleting the referenced editor also deletes this tab.
     */
    val CommitEditorAttr = requiredRef<EditorEntity>("commitEditor", RefFlags.CASCADE_DELETE_BY)
    /**
     * CASCADE_DELETE means deleting this tab also deletes the referenced sync lists entity.
     */
    internal val SyncListsAttr = optionalRef<GitSyncListsEntity>("syncLists", RefFlags.CASCADE_DELETE)
  }
}
