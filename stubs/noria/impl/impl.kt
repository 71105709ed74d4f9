// Stand-in for the host's noria.impl package (scope markers and closures of the compiled UI code).
package noria.impl

import noria.NoriaContext

@Suppress("UNUSED_PARAMETER")
fun <F> RTclosure(captured: Array<Any?>, f: F): F = f

fun RTenterScope(context: NoriaContext, id: Int) {
  context.nodeScopes.add(id)
}

fun RTexitScope(context: NoriaContext) {
  context.nodeScopes.removeAt(context.nodeScopes.size - 1)
}
