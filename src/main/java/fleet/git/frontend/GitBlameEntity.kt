package fleet.git.frontend

import andel.intervals.IntervalsQuery
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.git.protocol.Oid

/** The blame of a document's file: shown in its editors' gutter until it is closed. */
data class GitBlameEntity(override val eid: EID) : Entity {
  val repository: RepositoryEntity by repositoryAttr
  val fileAddress: FileAddress by fileAddressAttr
  val document: DocumentEntity by documentAttr

  /** The document's char ranges, each with the chunk that last changed it. */
  val blame: IntervalsQuery<Long, BlameChunk>? by blameAttr

  /** Heat of each blamed commit: 0 for the newest. */
  val heatMap: Map<Oid, Int> by heatMapAttr

  companion object : EntityType<GitBlameEntity>(GitBlameEntity::class, ::GitBlameEntity) {
    val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)
    val fileAddressAttr = requiredValue("fileAddress", FileAddress.serializer())
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    val blameAttr = optionalTransient<IntervalsQuery<Long, BlameChunk>>("blame")
    val heatMapAttr = requiredTransient<Map<Oid, Int>>("heatMap")

    fun of(document: DocumentEntity): GitBlameEntity? = all().firstOrNull { it.document == document }
  }
}
