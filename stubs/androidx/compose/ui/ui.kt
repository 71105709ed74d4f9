// Stand-in for the host's androidx.compose.ui package (modifier chains and alignments).
package androidx.compose.ui

import noria.NoriaContext

open class Modifier internal constructor(val elements: List<Element>) {
  class Element(val name: String, val value: Any? = null)

  fun then(other: Modifier): Modifier = Modifier(elements + other.elements)
  fun then(name: String, value: Any? = null): Modifier = Modifier(elements + Element(name, value))

  companion object : Modifier(emptyList())
}

fun Modifier.noriaComposed(factory: (NoriaContext) -> Modifier): Modifier = then("composed", factory)

/**
 * One class here; in Compose Start and CenterVertically are Horizontal and Vertical alignments.
 */
class Alignment private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    val Top = Alignment("Top")
    val TopStart = Alignment("TopStart")
    val TopCenter = Alignment("TopCenter")
    val Start = Alignment("Start")
    val CenterVertically = Alignment("CenterVertically")
  }
}
