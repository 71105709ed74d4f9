/*
 * Sealed contract for git header widgets: title, tooltip, icon key and discovery results.
 */
package fleet.git.frontend

import fleet.compose.theme.ThemeKey

sealed interface GitHeaderWidget {
  val title: String
  val tooltip: String
  val icon: ThemeKey<String>
  val discoveryResults: List<DiscoveryResult>
}
