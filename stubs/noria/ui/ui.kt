// Stand-in for the host's noria.ui package (modifier groups).
package noria.ui

import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.emit

fun NoriaContext.withModifier(modifier: Modifier, content: NoriaContext.() -> Unit) {
  emit("Group", modifier = modifier, content = content)
}
