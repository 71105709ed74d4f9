// Stand-in for the host's noria.ui.components package (text inputs and shortcuts).
package noria.ui.components

import androidx.compose.ui.Modifier
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.theme
import noria.NoriaContext
import noria.StateCell
import noria.emit
import noria.model.CommonTrigger
import noria.model.Shortcut
import noria.model.components.TextInputData

class TextInputModel(val state: StateCell<TextInputData>, private val onChange: (TextInputData) -> Unit) {
  fun type(text: String) {
    val data = TextInputData(text)
    state.update { data }
    onChange(data)
  }
}

fun NoriaContext.textInputModel(state: StateCell<TextInputData>, onChange: (TextInputData) -> Unit): TextInputModel =
  TextInputModel(state, onChange)

fun createTextInputData(text: String = ""): TextInputData = TextInputData(text)

data class TextInputStyle(val name: String) {
  override fun toString() = name
}

fun defaultTextInputStyle(): TextInputStyle = TextInputStyle("default")

fun errorTextInputStyle(): TextInputStyle = TextInputStyle("error")

fun NoriaContext.TextInput(
  model: TextInputModel,
  modifier: Modifier = Modifier,
  iconKey: ThemeKey<String>? = null,
  title: String? = null,
  style: TextInputStyle = defaultTextInputStyle(),
) {
  emit(
    "TextInput", model.state.read().content, modifier,
    mapOf("title" to title, "icon" to iconKey?.let { theme[it] }, "style" to style.takeIf { it.name != "default" }, "model" to model),
  )
}

fun triggerToShortcut(trigger: CommonTrigger): Shortcut = Shortcut(
  when (trigger) {
    CommonTrigger.Cancel -> "Escape"
    CommonTrigger.Confirm -> "Enter"
  }
)
