// Stand-in for the host's org.jetbrains.skia.impl package (native handles).
package org.jetbrains.skia.impl

abstract class Managed : AutoCloseable {
  var isClosed = false
    private set

  override fun close() {
    isClosed = true
  }
}

inline fun <T : Managed, R> T.use(block: (T) -> R): R = try {
  block(this)
} finally {
  close()
}
