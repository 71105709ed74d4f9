// Stand-in for the host's fleet.compose.foundation.text package (font locals).
package fleet.compose.foundation.text

import androidx.compose.runtime.staticCompositionLocalOf

class FontResources

class FontRasterizationSettings

val LocalFontResources = staticCompositionLocalOf { FontResources() }

val LocalFontRasterizationSettings = staticCompositionLocalOf { FontRasterizationSettings() }
