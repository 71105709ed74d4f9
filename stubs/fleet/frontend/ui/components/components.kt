// Stand-in for the host's fleet.frontend.ui.components package (action buttons, status bar, visibility).
package fleet.frontend.ui.components

import androidx.compose.ui.Modifier
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.buttonStyle
import fleet.compose.theme.components.modifiers.tooltip
import fleet.frontend.Host
import noria.NoriaContext
import noria.emit
import noria.model.ActionId
import noria.remember

/** A button whose click triggers the action [trigger]; [description] is its tooltip. */
fun NoriaContext.actionButton(
  trigger: ActionId,
  name: String,
  description: String? = null,
  style: ButtonStyle = buttonStyle(),
  modifier: Modifier = Modifier,
) {
  emit(
    "ActionButton", name,
    modifier = if (description != null) modifier.tooltip(description) else modifier,
    attrs = mapOf("action" to trigger.id),
    onClick = { Host.trigger(trigger, composition.actionContext) },
  )
}

fun NoriaContext.StatusBar(content: NoriaContext.() -> Unit) {
  emit("StatusBar", content = content)
}

/** Runs [content]; what is rendered is visible, so [onVisibilityChange] hears true once at this position. */
fun NoriaContext.isVisible(onVisibilityChange: ((Boolean) -> Unit)?, content: NoriaContext.() -> Unit) {
  val told = remember { BooleanArray(1) }
  if (onVisibilityChange != null && !told[0]) {
    told[0] = true
    onVisibilityChange(true)
  }
  content()
}
