/*
 * Lays out the header of a commit sync list: a chevron toggle, a 4.dp gap, then a nested row 28.dp
 * high. The nested row holds the branch label and, when there is a counterpart, the commit count
 * and an action button. The click handler and the nested content are each passed to RTclosure with
 * an array that lists exactly the constructor values they capture.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.GhostButton
import fleet.frontend.icons.IconKeys
import noria.NoriaContext
import noria.StateCell
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope

class SyncListHeaderRow(
  private val expandList: Boolean, private val model: CommitsModel, private val expandListState: StateCell<Boolean>,
  private val opts: SyncListOptions,
  private val cornerShape: RoundedCornerShape,
  private val hasCounterpart: Boolean,
  private val commitsCount: Long,
) : (RowScope) -> Unit {
  override fun invoke(row: RowScope) {
    // The cast throws ClassCastException unless the RowScope passed in is also a NoriaContext.
    val context = row as NoriaContext
    RTenterScope(context, 587)
    // The chevron points down when expanded and right when collapsed. The button is disabled when
    // the model has no commits, so an empty list cannot be toggled.
    context.GhostButton(
      icon = if (expandList) IconKeys.chevronDown else IconKeys.chevronRight,
      enabled = model.commits.size > 0,
      onClick = RTclosure(
        arrayOf<Any?>(expandListState, expandList),
        SyncListExpandToggleHandler(expandListState, expandList),
      ),
    )
    RTexitScope(context)

    RTenterScope(context, 588)
    context.Spacer(Modifier.width(4.dp))
    RTexitScope(context)

    RTenterScope(context, 599)
    // The children are centred vertically and spaced 6.dp apart.
    context.Row(
      modifier = Modifier.height(28.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      content = RTclosure(
        arrayOf<Any?>(model, opts, cornerShape, hasCounterpart, commitsCount),
        SyncListRowContent(model, opts, cornerShape, hasCounterpart, commitsCount),
      ),
    )
    RTexitScope(context)
  }
}
