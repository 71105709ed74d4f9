package fleet.git.frontend

import fleet.compose.theme.ThemeKey

/** What a repository's row in the branches popup shows: its title, tooltip and icon. */
data class HeaderData(val title: String, val tooltip: String, val icon: ThemeKey<String>)
