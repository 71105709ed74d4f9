// Stand-in for the host's fleet.compose.theme.keys package (theme and text style keys).
package fleet.compose.theme.keys

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import fleet.compose.theme.Theme
import fleet.compose.theme.ThemeKey

/**
 * Each key's colour is derived from its name: opaque, with the low 24 bits taken from the name's
 * hash, and it prints as the name.
 */
fun colorKey(name: String) = ThemeKey(name, Color(0xFF000000 or (name.hashCode().toLong() and 0xFFFFFF), name))

object ThemeKeys {
  val islandBackground = colorKey("islandBackground")
  val textPrimary = colorKey("textPrimary")
  val textTertiary = colorKey("textTertiary")
  val listItemTextSecondary = colorKey("listItemTextSecondary")
  val listItemSelectedBackground = colorKey("listItemSelectedBackground")
  val gitBranchTagLocalBackground = colorKey("gitBranchTagLocalBackground")
  val gitBranchTagLocalText = colorKey("gitBranchTagLocalText")
  val gitBranchTagLocalBorder = colorKey("gitBranchTagLocalBorder")
  val gitBranchTagRemoteBackground = colorKey("gitBranchTagRemoteBackground")
  val gitBranchTagRemoteText = colorKey("gitBranchTagRemoteText")
  val gitBranchTagRemoteBorder = colorKey("gitBranchTagRemoteBorder")
  val gitDiffTextAdded = colorKey("gitDiffTextAdded")
  val gitDiffTextModified = colorKey("gitDiffTextModified")
  val gitDiffTextDeleted = colorKey("gitDiffTextDeleted")
  val gitDiffTextConflict = colorKey("gitDiffTextConflict")
  val gitDiffBackgroundBlame = colorKey("gitDiffBackgroundBlame")
  val gitDiffBackgroundConflict = colorKey("gitDiffBackgroundConflict")
  val gitDiffBackgroundAdded = colorKey("gitDiffBackgroundAdded")
  val gitDiffBackgroundAddedInactive = colorKey("gitDiffBackgroundAddedInactive")
  val gitDiffBackgroundModified = colorKey("gitDiffBackgroundModified")
  val gitDiffBackgroundModifiedInactive = colorKey("gitDiffBackgroundModifiedInactive")
  val gitDiffBackgroundDeleted = colorKey("gitDiffBackgroundDeleted")
  val gitDiffBackgroundDeletedInactive = colorKey("gitDiffBackgroundDeletedInactive")
}

object TextStyleKeys {
  val default = ThemeKey("default", TextStyle("default"))
  val defaultSemiBold = ThemeKey("defaultSemiBold", TextStyle("defaultSemiBold"))
}

class TextAttributes(val name: String, val backgroundColor: Color?)

/**
 * Never null here, since the theme always gives the key's default.
 */
fun Theme.textAttrs(key: ThemeKey<TextAttributes>): TextAttributes? = get(key)
