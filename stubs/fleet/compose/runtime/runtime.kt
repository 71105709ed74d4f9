// Stand-in for the host's fleet.compose.runtime package (remembered cells and their consumers).
package fleet.compose.runtime

import noria.NoriaContext
import noria.emit

class Cell<T>(private val compute: () -> T) {
  val value: T get() = compute()
}

/** Made at each render, so that it reads what the closure captured this time. */
fun <T> NoriaContext.rememberCell(f: () -> T): Cell<T> = Cell(f)

/** Shows the cell's value, then [content] with it. */
fun <T> NoriaContext.CellConsumer(cell: Cell<T>, content: NoriaContext.(T) -> Unit) {
  val v = cell.value
  emit("CellConsumer", v?.toString()) { content(v) }
}
