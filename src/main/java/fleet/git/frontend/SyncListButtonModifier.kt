/*
 * Draws the sync list's action button, taking its trigger and label from SyncListOptions. It uses
 * the context's current button style, with the vertical content padding set to zero.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.buttonStyle
import fleet.frontend.ui.components.actionButton
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope

/**
 * SyncListRowContent places this inside withModifier, which adds 4.dp of horizontal padding around
 * the button.
 */
internal class SyncListButtonModifier(
  private val opts: SyncListOptions,
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    RTenterScope(context, 596)
    // The style read gets its own scope pair, which is closed before the button's scope opens.
    val buttonStyle = context.buttonStyle()
    RTexitScope(context)
    RTenterScope(context, 597)
    context.actionButton(
      trigger = opts.buttonTrigger.id,
      name = opts.buttonLabel,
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
          ),
        )
      },
    )
    RTexitScope(context)
  }
}
