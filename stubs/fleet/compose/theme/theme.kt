// Stand-in for the host's fleet.compose.theme package (theme keys and the current theme).
package fleet.compose.theme

import androidx.compose.ui.unit.Density
import noria.NoriaContext

/** A theme entry: the stand-in theme gives each key its default, which names the key when printed. */
class ThemeKey<T>(val name: String, val default: T) {
  override fun toString() = name
}

class Theme {
  operator fun <T> get(key: ThemeKey<T>): T = key.default
}

private val defaultTheme = Theme()

val NoriaContext.theme: Theme get() = defaultTheme

@JvmName("currentTheme")
fun NoriaContext.getTheme(): Theme = theme

val NoriaContext.contrast: Float get() = 1f

val NoriaContext.density: Density get() = Density(1f)
