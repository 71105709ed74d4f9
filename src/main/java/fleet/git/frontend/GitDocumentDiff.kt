package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.newDocument
import fleet.diff.common.SideBySideDiff
import fleet.diff.frontend.DocumentDiff
import fleet.kernel.change

/** The diff of an editor's document against the HEAD text of its file, rediffed on each query. */
class GitDocumentDiff private constructor(diff: DocumentDiff) : DocumentDiff by diff {
  companion object {
    /** Null until [loadHeadDocument] has read the HEAD text of the document's file. */
    fun of(editor: EditorEntity): GitDocumentDiff? {
      val document = editor.document
      val head = GitHeadDocumentEntity.all().firstOrNull { it.document == document }?.headDocument ?: return null
      return GitDocumentDiff(DocumentDiffImpl(head, document) { SideBySideDiff.of(head.text, document.text) })
    }
  }
}

/** The HEAD text of [document]'s file, as a document of its own. */
data class GitHeadDocumentEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by documentAttr
  val headDocument: DocumentEntity by headDocumentAttr

  companion object : EntityType<GitHeadDocumentEntity>(GitHeadDocumentEntity::class, ::GitHeadDocumentEntity) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    val headDocumentAttr = requiredRef<DocumentEntity>("headDocument", RefFlags.CASCADE_DELETE)
  }
}

/**
 * Reads the HEAD text of the document's file (empty when the file is not in HEAD) for its change
 * markers; null when no repository holds the file.
 */
suspend fun loadHeadDocument(document: DocumentEntity): GitHeadDocumentEntity? {
  val text = loadHeadContent(document.fileAddress)?.let { it.content.orEmpty() } ?: return null
  return change {
    GitHeadDocumentEntity.all().firstOrNull { it.document == document }
      ?.also { it.headDocument[DocumentEntity.textAttr] = text }
      ?: new(GitHeadDocumentEntity) {
        it[GitHeadDocumentEntity.documentAttr] = document
        it[GitHeadDocumentEntity.headDocumentAttr] = newDocument(document.fileAddress, text)
      }
  }
}
