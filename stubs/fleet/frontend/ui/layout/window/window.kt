// Stand-in for the host's fleet.frontend.ui.layout.window package (the window a view is in).
package fleet.frontend.ui.layout.window

import androidx.compose.runtime.compositionLocalOf
import fleet.frontend.Host
import fleet.frontend.layout.WindowEntity

val LocalWindowEntity = compositionLocalOf<WindowEntity> { Host.window }
