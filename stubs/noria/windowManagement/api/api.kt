// Stand-in for the host's noria.windowManagement.api package (window manager and its local).
package noria.windowManagement.api

import androidx.compose.runtime.staticCompositionLocalOf

class WindowManager

val LocalWindowManager = staticCompositionLocalOf { WindowManager() }
