// Stand-in for the host's fleet.compose.theme.components.modifiers package (tooltip, menu, click).
package fleet.compose.theme.components.modifiers

import androidx.compose.ui.Modifier
import fleet.compose.theme.components.MenuItem
import noria.NoriaContext
import noria.model.ActionContext

/**
 * Each of these only tags the modifier, and nothing is shown or clicked here.
 */
fun Modifier.tooltip(text: String): Modifier = then("tooltip", text)

fun Modifier.tooltip(content: NoriaContext.() -> Unit): Modifier = then("tooltipContent", content)

fun Modifier.menu(items: NoriaContext.(ActionContext) -> List<MenuItem>): Modifier = then("menuBlock", items)

fun Modifier.clickable(onClick: () -> Unit): Modifier = then("clickable", onClick)
