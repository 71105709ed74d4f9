// Stand-in for the host's androidx.compose.runtime package (state, effects, composition locals).
package androidx.compose.runtime

import kotlinx.coroutines.CoroutineScope
import noria.NoriaContext
import noria.launchEffect
import noria.remember as noriaRemember
import kotlin.reflect.KProperty

annotation class Composable

interface State<out T> {
  val value: T
}

interface MutableState<T> : State<T> {
  override var value: T
}

/**
 * Writes here notify no reader, unlike Compose's snapshot state, whose writes trigger
 * recomposition.
 */
private class MutableStateImpl<T>(@Volatile override var value: T) : MutableState<T>

fun <T> mutableStateOf(value: T): MutableState<T> = MutableStateImpl(value)

operator fun <T> State<T>.getValue(thisObj: Any?, property: KProperty<*>): T = value

fun <T> NoriaContext.remember(f: () -> T): T = noriaRemember(f)

fun NoriaContext.LaunchedEffect(vararg keys: Any?, block: suspend CoroutineScope.() -> Unit) = launchEffect(keys, block)

interface RememberObserver {
  fun onRemembered()
  fun onForgotten() {}
}

object RuntimeLogger {
  val logger = Logger()

  class Logger {
    fun error(err: Throwable, message: String) {
      System.err.println("ERROR: $message")
      err.printStackTrace()
    }
  }
}

open class CompositionLocal<T>(internal val default: () -> T) {
  context(ctx: NoriaContext)
  val current: T get() = ctx.getCurrent(this)
}

class ProvidableCompositionLocal<T>(default: () -> T) : CompositionLocal<T>(default)

fun <T> compositionLocalOf(default: () -> T) = ProvidableCompositionLocal(default)

fun <T> staticCompositionLocalOf(default: () -> T) = ProvidableCompositionLocal(default)
