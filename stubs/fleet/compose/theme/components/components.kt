// Stand-in for the host's fleet.compose.theme.components package (text, icons, buttons, menu items, styles).
package fleet.compose.theme.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.text.FontRasterizationSettings
import fleet.compose.foundation.text.FontResources
import fleet.compose.theme.Theme
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import noria.NoriaContext
import noria.emit
import noria.model.Shortcut
import noria.ui.components.list.ListItemOpts
import noria.ui.events.HandlerScope

fun NoriaContext.UiText(text: String, color: Color? = null, modifier: Modifier = Modifier, style: ThemeKey<TextStyle>? = null) {
  emit("UiText", text, modifier, mapOf("color" to color, "style" to style?.name?.takeIf { it != "default" }))
}

fun NoriaContext.Icon(key: ThemeKey<String>, modifier: Modifier = Modifier) {
  emit("Icon", modifier = modifier, attrs = mapOf("icon" to theme[key]))
}

fun NoriaContext.GhostButton(
  icon: ThemeKey<String>? = null,
  text: String? = null,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  onClick: HandlerScope.() -> Unit,
) {
  emit(
    "GhostButton", text, modifier,
    mapOf("icon" to icon?.let { theme[it] }, "enabled" to enabled.takeIf { !it }),
    onClick = if (enabled) { { onClick(HandlerScope(composition.actionContext)) } } else null,
  )
}

sealed class MenuItem {
  abstract val text: String

  class Action(override val text: String, val primaryTrigger: Shortcut? = null, val action: HandlerScope.() -> Unit) : MenuItem()
}

object Thickness {
  val regular: Dp = 1.dp
}

data class ButtonDecorations(val contentPadding: PaddingValues, val height: Dp)

data class ButtonColors(val background: Color)

data class ButtonStyle(val decorations: ButtonDecorations, val colors: ButtonColors)

/**
 * Padding, height and background are fixed here, not taken from a theme.
 */
fun NoriaContext.buttonStyle(): ButtonStyle = ButtonStyle(
  ButtonDecorations(PaddingValues(8.dp, 4.dp, 8.dp, 4.dp), 28.dp),
  ButtonColors(theme[ThemeKeys.islandBackground]),
)

/**
 * The font resources and rasterization settings are ignored here, and the style is just the
 * theme's entry for the key.
 */
fun composeStyle(key: ThemeKey<TextStyle>, theme: Theme, fontResources: FontResources, fontRasterizationSettings: FontRasterizationSettings): TextStyle =
  theme[key]

val defaultIconSize: DpSize = DpSize(16.dp, 16.dp)

class ItemCellColors(val text: Color, val background: Color?)

fun NoriaContext.itemCellColors(opts: ListItemOpts): ItemCellColors =
  ItemCellColors(theme[ThemeKeys.textPrimary], if (opts.selected) theme[ThemeKeys.listItemSelectedBackground] else null)
