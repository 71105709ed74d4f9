// Stand-in for the host's fleet.common.document package (documents and the editors that show them).
package fleet.common.document

import andel.intervals.IntervalsQuery
import andel.lines.Interline
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import kotlinx.serialization.builtins.serializer

/** A text, and the file it belongs to (a document made without one throws on [address]); a change sets [textAttr] to edit it. */
data class DocumentEntity(override val eid: EID) : Entity {
  val text: String by textAttr
  val address: FileAddress by addressAttr
  val fileAddress: FileAddress get() = address

  companion object : EntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity) {
    val textAttr = requiredValue("text", String.serializer())
    val addressAttr = requiredValue("address", FileAddress.serializer())
  }
}

/** An editor showing one document; [interlines] are the blocks shown between its lines (opened inline diffs). */
data class EditorEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by documentAttr
  val id: String get() = "editor-$eid"
  val interlines: IntervalsQuery<Long, Interline> get() = interlinesAttr.getValue(this, ::interlines) ?: IntervalsQuery.empty()

  companion object : EntityType<EditorEntity>(EditorEntity::class, ::EditorEntity) {
    val documentAttr = requiredRef<DocumentEntity>("document")
    val interlinesAttr = optionalTransient<IntervalsQuery<Long, Interline>>("interlines")
  }
}

fun ChangeScope.newDocument(address: FileAddress?, text: String): DocumentEntity = new(DocumentEntity) {
  if (address != null) it[DocumentEntity.addressAttr] = address
  it[DocumentEntity.textAttr] = text
}

fun ChangeScope.setDocumentText(document: DocumentEntity, text: String) = set(document, DocumentEntity.textAttr, text)

fun ChangeScope.newEditor(document: DocumentEntity): EditorEntity = new(EditorEntity) {
  it[EditorEntity.documentAttr] = document
}

/** A new editor on a new document holding [text]. */
fun ChangeScope.newEditor(address: FileAddress?, text: String): EditorEntity = newEditor(newDocument(address, text))
