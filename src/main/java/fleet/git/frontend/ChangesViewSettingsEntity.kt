/*
 * Defines the changes tab's settings entity and the marker that ties a document to a commit
 * message, with ChangeScope helpers that create them. createChangesViewSettings stores settings
 * with amend off under the frontend storage key. createChangesTab first builds an empty editor,
 * then marks its document as a commit message, then creates the tab that holds the editor. When a
 * repository is given, the new tab selects it.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.document.DocumentEntity
import fleet.common.document.newEditor
import fleet.frontend.core.frontendDbStorageKey
import fleet.kernel.Durable
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

typealias GitDiffTabEntity = GitChangesTabEntity

@Serializable
data class CommitSettings(val amend: Boolean)

/** The changes tab's settings, kept across sessions. */
data class ChangesViewSettingsEntity(override val eid: EID) : Entity {
  val commitSettings: CommitSettings? by commitSettingsAttr

  companion object : EntityType<ChangesViewSettingsEntity>(ChangesViewSettingsEntity::class, ::ChangesViewSettingsEntity) {
    val commitSettingsAttr = optionalValue("commitSettings", CommitSettings.serializer())
  }
}

fun ChangeScope.createChangesViewSettings(): ChangesViewSettingsEntity = new(ChangesViewSettingsEntity) {
  // New settings start with amend switched off.
  it[ChangesViewSettingsEntity.commitSettingsAttr] = CommitSettings(false)
  // Setting the frontend storage key is what keeps these settings across sessions.
  it[Durable.storageKeyAttr] = frontendDbStorageKey
}

/** Marks [document] as the commit message of a changes tab. */
data class GitCommitMessageEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by documentAttr

  companion object : EntityType<GitCommitMessageEntity>(GitCommitMessageEntity::class, ::GitCommitMessageEntity) {
    /**
     * UNIQUE allows only one commit message marker per document.
     */
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
  }
}

/** A changes tab with an empty commit message editor, showing [repository] in its sync view. */
fun ChangeScope.createChangesTab(repository: RepositoryEntity?): GitChangesTabEntity {
  // The commit editor has no file address and starts with empty text.
  val editor = newEditor(null, "")
  new(GitCommitMessageEntity) { it[GitCommitMessageEntity.documentAttr] = editor.document }
  return new(GitChangesTabEntity) {
    it[GitChangesTabEntity.CommitEditorAttr] = editor
  }.also { tab -> if (repository != null) selectRepository(tab, repository) }
}
