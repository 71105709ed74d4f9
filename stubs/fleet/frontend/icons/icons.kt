// Stand-in for the host's fleet.frontend.icons package (icon keys).
package fleet.frontend.icons

import fleet.compose.theme.ThemeKey

object IconKeys {
  private fun icon(name: String) = ThemeKey(name, name)
  val search = icon("search")
  val folder = icon("folder")
  val warning = icon("warning")
  val error = icon("error")
  val chevronDown = icon("chevronDown")
  val chevronRight = icon("chevronRight")

  object Vcs {
    val vcs = ThemeKey("vcs", "vcs")
  }
}
