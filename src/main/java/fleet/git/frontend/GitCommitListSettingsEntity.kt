package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.serialization.Serializable

/** How a commit's changed files are grouped: by directory gives a folder tree, otherwise a flat list. */
@Serializable
data class GroupBySettings(val byDirectory: Boolean = true)

class GitCommitListSettingsEntity(override val eid: EID) : Entity {
  val groupBySettings: GroupBySettings by groupBySettingsAttr

  companion object : EntityType<GitCommitListSettingsEntity>(GitCommitListSettingsEntity::class, ::GitCommitListSettingsEntity) {
    val groupBySettingsAttr = requiredValue("groupBySettings", GroupBySettings.serializer())
  }
}

/** The history view's settings: the commit list settings its details use. */
class GitLogViewSettingsEntity(override val eid: EID) : Entity {
  val commitListSettings: GitCommitListSettingsEntity by CommitListSettingsAttr

  companion object : EntityType<GitLogViewSettingsEntity>(GitLogViewSettingsEntity::class, ::GitLogViewSettingsEntity) {
    val CommitListSettingsAttr = requiredRef<GitCommitListSettingsEntity>("commitListSettings")
  }
}
