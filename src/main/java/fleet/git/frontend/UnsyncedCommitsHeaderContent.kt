/*
 * Fills a header row with the semibold title Unsynced commits, followed by the outgoing and
 * incoming counts in tertiary text. The title has weight 1f without fill, so the counts are
 * measured first and the title gets at most the remaining width.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope

class UnsyncedCommitsHeaderContent(
  private val outgoingCount: Long, private val incomingCount: Long,
) : (RowScope) -> Unit {
  override fun invoke(row: RowScope) {
    val context = row as NoriaContext
    RTenterScope(context, 568)
    context.UiText(
      text = "Unsynced commits",
      style = TextStyleKeys.defaultSemiBold,
      modifier = with(row) { Modifier.weight(1f, fill = false) },
    )
    RTexitScope(context)

    RTenterScope(context, 570)
    // Outgoing comes first. With outgoingCount 2 and incomingCount 5, the text reads ↑2 ↓5.
    val counts = "↑$outgoingCount ↓$incomingCount"
    RTenterScope(context, 569)
    val currentTheme = context.theme
    RTexitScope(context)
    context.UiText(
      text = counts,
      color = currentTheme[ThemeKeys.textTertiary],
    )
    RTexitScope(context)
  }
}
