/*
 * Click handler that writes the negation of the captured expandList value into the expand state
 * cell.
 */
package fleet.git.frontend

import noria.StateCell
import noria.set
import noria.ui.events.HandlerScope

class SyncListExpandToggleHandler(
  private val expandListState: StateCell<Boolean>,
  private val expandList: Boolean,
) : (HandlerScope) -> Unit {
  override fun invoke(scope: HandlerScope) {
    expandListState.set(!expandList)
  }
}
