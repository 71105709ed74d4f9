/*
 * Fills the inner header row. First comes the branch name, drawn as a pill whose text, fill and
 * border colours come from theme keys in SyncListOptions. When hasCounterpart is true, the row
 * adds the commit count in secondary text, a flexible spacer and the options' action button. The
 * theme is read once per colour, each time inside its own scope pair.
 */
package fleet.git.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import noria.NoriaContext
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.withModifier

class SyncListRowContent(
  private val model: CommitsModel, private val opts: SyncListOptions,
  private val cornerShape: RoundedCornerShape,
  private val hasCounterpart: Boolean,
  private val commitsCount: Long,
) : (RowScope) -> Unit {
  override fun invoke(row: RowScope) {
    val context = row as NoriaContext
    // This outer scope stays open across the three theme reads and the label, and closes only
    // after the label is drawn.
    RTenterScope(context, 592)
    val branchName = model.list.branch.presentable()
    RTenterScope(context, 589)
    val textTheme = context.theme
    RTexitScope(context)
    val textColor = textTheme[opts.textColor]
    RTenterScope(context, 590)
    val fillTheme = context.theme
    RTexitScope(context)
    // The fill and the later border share cornerShape, so both follow the same rounded outline.
    val filled = Modifier.background(fillTheme[opts.fillColor], shape = cornerShape)
    val borderWidth = Thickness.regular
    RTenterScope(context, 591)
    val borderTheme = context.theme
    RTexitScope(context)
    // The padding comes after the background and border in the chain, so it sits inside both. That
    // leaves 6.dp on each side, 2.dp above and 3.dp below the text.
    context.UiText(
      text = branchName,
      color = textColor,
      modifier = filled
        .border(borderWidth, borderTheme[opts.borderColor], shape = cornerShape)
        .padding(start = 6.dp, end = 6.dp, top = 2.dp, bottom = 3.dp),
    )
    RTexitScope(context)
    // Without a counterpart, nothing follows the pill and the row ends at the branch name.
    if (hasCounterpart) {
      RTenterScope(context, 594)
      // The count is shown as a bare number, so 12 renders as 12.
      val countText = commitsCount.toString()
      RTenterScope(context, 593)
      val countTheme = context.theme
      RTexitScope(context)
      context.UiText(
        text = countText,
        color = countTheme[ThemeKeys.listItemTextSecondary],
      )
      RTexitScope(context)

      RTenterScope(context, 595)
      // weight must be taken from the RowScope, which is why with(row) is used. The spacer takes
      // all the leftover width and pushes the button to the end of the row.
      context.Spacer(with(row) { Modifier.weight(1f) })
      RTexitScope(context)

      RTenterScope(context, 598)
      // The button is wrapped with 4.dp of horizontal padding.
      context.withModifier(
        Modifier.padding(horizontal = 4.dp),
        RTclosure(arrayOf<Any?>(opts), SyncListButtonModifier(opts)),
      )
      RTexitScope(context)
    }
  }
}
