// Stand-in for the host's fleet.compose.theme.components.checkbox package (tri-state checkbox).
package fleet.compose.theme.components.checkbox

import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.emit
import noria.ui.events.HandlerScope

enum class CheckboxState { Checked, Unchecked, Partial }

fun NoriaContext.TriStateCheckbox(state: CheckboxState, onClick: HandlerScope.() -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
  emit(
    "TriStateCheckbox", modifier = modifier, attrs = mapOf("state" to state, "enabled" to enabled.takeIf { !it }),
    onClick = if (enabled) { { onClick(HandlerScope(composition.actionContext)) } } else null,
  )
}
