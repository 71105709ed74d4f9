/*
 * Wraps a plain function as a GutterExtenderProvider and casts its result to GutterExtender.
 * Equality and hashing follow the wrapped function, so two adapters over the same function compare
 * equal.
 */
package fleet.git.frontend

import androidx.compose.runtime.State
import fleet.frontend.ui.editor.GutterExtender
import fleet.frontend.ui.editor.GutterExtenderProvider
import kotlin.jvm.internal.FunctionAdapter
import noria.NoriaContext

class GutterExtenderProviderAdapter(
    private val function: (NoriaContext, State<*>) -> Any?,

    ) : GutterExtenderProvider, FunctionAdapter {
    override fun NoriaContext.provide(editor: State<*>): GutterExtender {
        // Throws ClassCastException if the function returns anything else, including null.
        return function.invoke(this, editor) as GutterExtender
    }
    
    override fun getFunctionDelegate(): Function<*> = function
    
    override fun equals(other: Any?) : Boolean  = other is GutterExtenderProvider && other is FunctionAdapter && functionDelegate == other.functionDelegate
    
    override fun hashCode(): Int = functionDelegate.hashCode()
}
