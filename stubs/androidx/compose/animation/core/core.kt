// Stand-in for the host's androidx.compose.animation.core package (animations end at once).
package androidx.compose.animation.core

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Dp
import noria.NoriaContext

class AnimationSpec<T>(val durationMillis: Int, val delayMillis: Int)

fun <T> tween(durationMillis: Int = 300, delayMillis: Int = 0): AnimationSpec<T> = AnimationSpec(durationMillis, delayMillis)

/** The stand-in does not animate: the state holds the target at once. */
fun NoriaContext.animateDpAsState(targetValue: Dp, animationSpec: AnimationSpec<Dp> = tween()): State<Dp> = mutableStateOf(targetValue)
