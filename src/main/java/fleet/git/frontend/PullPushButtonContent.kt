/*
 * Renders one Pull & Push action button, whose description text gives how many commits would be
 * pulled from and pushed to the upstream. It reuses the caller's button style but rewrites the
 * content padding so that only the horizontal part remains. The left and right values are read for
 * the current layout direction.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.ButtonStyle
import fleet.frontend.ui.components.actionButton
import fleet.frontend.ui.triggers.GitActionId
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope

class PullPushButtonContent(
  private val incomingCount: Long,
  private val upstream: String,
  private val outgoingCount: Long,
  private val buttonStyle: ButtonStyle,
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    RTenterScope(context, 572)
    // trimIndent strips the shared leading indentation. With incomingCount 3, outgoingCount 1 and
    // upstream origin, the description becomes two lines: Pull 3 commits from origin, then Push 1
    // commits to origin.
    context.actionButton(
      trigger = GitActionId.GitPullNPush.id,
      name = "Pull & Push",
      description = """
                   Pull $incomingCount commits from $upstream
                   Push $outgoingCount commits to $upstream
                   """.trimIndent(),
      style = buttonStyle.decorations.contentPadding.let { padding ->
        val layoutDirection: LayoutDirection = context.getCurrent(LocalLayoutDirection)
        // keeps the horizontal padding and drops the vertical one
        PaddingValues(
          start = padding.calculateLeftPadding(layoutDirection),
          top = 0.dp,
          bottom = 0.dp,
          end = padding.calculateRightPadding(layoutDirection),
        )
      }.let { padding ->
        buttonStyle.copy(
          decorations = buttonStyle.decorations.copy(
            contentPadding = padding,
          )
        )
      },
    )
    // Closes the scope opened just before the button, so the enter and exit calls stay paired.
    RTexitScope(context)
  }
}
