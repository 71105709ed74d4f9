// Stand-in for the host's androidx.compose.ui.focus package (focus requests and properties).
package androidx.compose.ui.focus

import androidx.compose.ui.Modifier

class FocusRequester

class FocusProperties {
  var canFocus: Boolean = true
}

fun Modifier.focusRequester(focusRequester: FocusRequester): Modifier = then("focusRequester", focusRequester)

fun Modifier.focusProperties(scope: FocusProperties.() -> Unit): Modifier = then("focusProperties", FocusProperties().apply(scope))
