// Stand-in for the host's noria.impl package (scope markers and closures of the compiled UI code).
package noria.impl

import noria.NoriaContext

/** The closure itself; its captured values key it in the host. */
@Suppress("UNUSED_PARAMETER")
fun <F> RTclosure(captured: Array<Any?>, f: F): F = f

/** Opens a scope, so that the positions of the state calls inside it are keyed by id. */
fun RTenterScope(context: NoriaContext, id: Int) {
  context.nodeScopes.add(id)
}

fun RTexitScope(context: NoriaContext) {
  context.nodeScopes.removeAt(context.nodeScopes.size - 1)
}
