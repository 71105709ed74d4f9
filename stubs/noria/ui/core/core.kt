// Stand-in for the host's noria.ui.core package (boundaries, focus and test data, action context collection).
package noria.ui.core

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import noria.NoriaContext
import noria.model.ActionContext

fun <T> NoriaContext.boundary(content: NoriaContext.() -> T): T = content()

class FocusNode(val path: String)

val NoriaContext.focusNode: FocusNode get() = FocusNode(toString())

fun <T> Modifier.testData(key: Any, value: T): Modifier = then("testData", key to value)

fun Modifier.focusData(provider: () -> Any?): Modifier = then("focusData", provider)

class ActionContextCollector {
  var actionContext: ActionContext? = null
}

fun Modifier.actionContextCollector(collector: ActionContextCollector): Modifier = then("actionContextCollector", collector)

class FadeOptions(val color: Color, val padding: PaddingValues, val height: Any?)
