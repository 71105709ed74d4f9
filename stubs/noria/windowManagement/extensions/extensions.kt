// Stand-in for the host's noria.windowManagement.extensions package (UI thread check).
package noria.windowManagement.extensions

import noria.Composition
import noria.windowManagement.api.WindowManager

fun WindowManager.isDispatchThread(): Boolean = Composition.rendering.get()
