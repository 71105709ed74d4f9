// Stand-in for the host's androidx.compose.ui.input.pointer package (pointer events kept on the node).
package androidx.compose.ui.input.pointer

import androidx.compose.ui.Modifier

/**
 * Only Enter and Exit; Compose also has Press, Move, Release.
 */
enum class PointerEventType { Enter, Exit }

enum class PointerIcon { Default, Hand }

@JvmInline
value class PointerButtons(val packedValue: Int)

val PointerButtons.areAnyPressed: Boolean get() = packedValue != 0

class PointerEvent(val buttons: PointerButtons)

fun Modifier.onPointerEvent(eventType: PointerEventType, onEvent: (PointerEvent) -> Unit): Modifier =
  then("pointer", eventType to onEvent)

fun Modifier.pointerHoverIcon(icon: PointerIcon): Modifier = then("pointerHoverIcon", icon)
