/*
 * Creates the initial list state with the given commit selected, or with an empty selection set
 * when selection is null.
 */
package fleet.git.frontend

import fleet.git.protocol.Oid
import kotlinx.collections.immutable.persistentHashSetOf
import noria.ui.components.list.ListState

internal class GitCommitListListState(private val selection: Oid?) : () -> ListState {
  override fun invoke(): ListState {
    return ListState(
      selection,
      selection?.let { persistentHashSetOf(it) } ?: persistentHashSetOf()
    )
  }
}
