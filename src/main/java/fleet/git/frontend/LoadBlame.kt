package fleet.git.frontend

import andel.intervals.IntervalsQuery
import fleet.common.document.DocumentEntity
import fleet.git.common.GitBlameLine
import fleet.git.protocol.Oid
import fleet.kernel.change
import java.time.Instant
import java.time.ZoneId

/**
 * Blames the document's text with `git blame --porcelain` and keeps its chunks and heat as the
 * document's GitBlameEntity, which turns the blame gutter on for the document's editors.
 */
suspend fun loadBlame(repository: RepositoryEntity, document: DocumentEntity): GitBlameEntity {
  val address = document.fileAddress
  val path = relativePath(repository, address)
  val text = document.text
  val lines = withGitRetrying(repository) { git -> git.blame(repository.worktree, path, contents = text) }
  val chunks = blameChunks(lines, text)
  // The newest commit gets heat 0.
  val heatMap = lines.distinctBy { it.commit }.sortedByDescending { it.authorTime }.withIndex().associate { (i, l) -> l.commit to i }
  return change {
    val blame = GitBlameEntity.of(document) ?: new(GitBlameEntity) {
      it[GitBlameEntity.repositoryAttr] = repository
      it[GitBlameEntity.fileAddressAttr] = address
      it[GitBlameEntity.documentAttr] = document
      it[GitBlameEntity.heatMapAttr] = heatMap
    }
    blame[GitBlameEntity.heatMapAttr] = heatMap
    blame[GitBlameEntity.blameAttr] = IntervalsQuery.of(chunks)
    blame
  }
}

/**
 * Runs of consecutive lines with one commit, as char ranges of [text]: from the start of the first
 * line to the start of the line after the last one (exclusive).
 */
internal fun blameChunks(lines: List<GitBlameLine>, text: String): List<Triple<Long, Long, BlameChunk>> {
  val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
  val runs = mutableListOf<MutableList<GitBlameLine>>()
  for (line in lines.filter { it.line < lineStarts.size }.sortedBy { it.line }) {
    val run = runs.lastOrNull()
    if (run != null && run.last().commit == line.commit && run.last().line + 1 == line.line) run.add(line) else runs.add(mutableListOf(line))
  }
  return runs.map { run ->
    val first = run.first()
    val date = Instant.ofEpochSecond(first.authorTime).atZone(ZoneId.systemDefault()).toLocalDate().toString()
    Triple(lineStarts[first.line].toLong(), lineStarts.getOrElse(run.last().line + 1) { text.length }.toLong(), BlameChunk(first.commit, first.author.name, date))
  }
}
