package fleet.git.frontend

import fleet.git.protocol.Oid

/** Lines last changed by [commit]; the labels are the author's name and the commit's date. */
data class BlameChunk(val commit: Oid, val shortName: String, val shortTimestamp: String)

/** A chunk with its commit's heat: 0 for the newest commit of the file, [totalHeat] for the oldest. */
data class HeatedBlameChunk(val guilty: BlameChunk, val heat: Int, val totalHeat: Int) {
  companion object {
    fun heat(chunk: BlameChunk, heatMap: Map<Oid, Int>): HeatedBlameChunk =
      HeatedBlameChunk(chunk, heatMap.getValue(chunk.commit), heatMap.values.max())
  }
}
