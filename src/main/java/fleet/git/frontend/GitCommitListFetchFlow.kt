/*
 * Adapts a stream of graph nodes into FetchedCommit values in upstream order, keeping each node's
 * commit and log offset and setting the flag to false.
 */
package fleet.git.frontend

import fleet.git.protocol.VcsGraphNode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GitCommitListFetchFlow(private val upstream: Flow<VcsGraphNode>) : Flow<FetchedCommit> {
  override suspend fun collect(collector: FlowCollector<FetchedCommit>) {
    upstream.collect { node: VcsGraphNode ->
      collector.emit(FetchedCommit(node.commit, node.logOffset, false))
    }
  }
}
