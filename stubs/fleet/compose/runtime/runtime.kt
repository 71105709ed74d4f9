// Stand-in for the host's fleet.compose.runtime package (remembered cells and their consumers).
package fleet.compose.runtime

import noria.NoriaContext
import noria.emit
import noria.remember

class Cell<T>(private val compute: () -> T) {
  val value: T get() = compute()
}

fun <T> NoriaContext.rememberCell(f: () -> T): Cell<T> = remember { Cell(f) }

fun <T> NoriaContext.CellConsumer(cell: Cell<T>, content: NoriaContext.(T) -> Unit) {
  val v = cell.value
  emit("CellConsumer") { content(v) }
}
