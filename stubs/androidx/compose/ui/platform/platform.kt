// Stand-in for the host's androidx.compose.ui.platform package (layout direction and font resolver locals).
package androidx.compose.ui.platform

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.LayoutDirection

val LocalLayoutDirection = staticCompositionLocalOf { LayoutDirection.Ltr }

val LocalFontFamilyResolver = staticCompositionLocalOf { FontFamily.Resolver() }
