// Stand-in for the host's noria.model.components.editor package (editor colour scheme keys).
package noria.model.components.editor

import androidx.compose.ui.graphics.Color
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.keys.TextAttributes

class EditorScheme {
  private fun attrs(name: String) = ThemeKey(name, TextAttributes(name, Color(0xFF000000 or (name.hashCode().toLong() and 0xFFFFFF), name)))
  val diffAdded = attrs("diffAdded")
  val diffDeleted = attrs("diffDeleted")
  val diffModified = attrs("diffModified")
}

val editorScheme = EditorScheme()
