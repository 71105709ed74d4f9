// Stand-in for the host's fleet.compose.foundation package (background effects, focus, rounded rects).
package fleet.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.fmt
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import noria.NoriaContext
import noria.launchEffect

fun NoriaContext.LaunchedBackgroundEffect(vararg keys: Any?, block: suspend CoroutineScope.() -> Unit) =
  launchEffect(keys) { withContext(Dispatchers.Default, block) }

fun Modifier.defaultFocusOnEnter(focusRequester: FocusRequester): Modifier = then("defaultFocusOnEnter", focusRequester)

/**
 * Records the rectangle and its four radii as text, and draws nothing.
 */
fun Canvas.drawRRect(rect: Rect, color: Color, topStart: Float, topEnd: Float, bottomEnd: Float, bottomStart: Float) =
  record("rrect ${at(rect.topLeft)} ${rect.size} color=$color radii=${fmt(topStart)},${fmt(topEnd)},${fmt(bottomEnd)},${fmt(bottomStart)}")
