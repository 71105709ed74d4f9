package fleet.git.frontend

import androidx.compose.ui.graphics.Color
import fleet.compose.theme.ThemeKey
import fleet.frontend.ui.triggers.GitActionId

/** Colours of a sync list's branch badge and the action its button triggers. */
data class SyncListOptions(
  val fillColor: ThemeKey<Color>,
  val textColor: ThemeKey<Color>,
  val borderColor: ThemeKey<Color>,
  val buttonLabel: String,
  val buttonTrigger: GitActionId,
)

object GitChangesTestKeys {
  const val syncViewFocus = "git.changes.syncView.focus"
  const val syncViewOutgoingListRef = "git.changes.syncView.outgoingListRef"
  const val syncViewIncommingListRef = "git.changes.syncView.incomingListRef"
}
