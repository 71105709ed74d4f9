// Stand-in for the host's fleet.compose.theme.util package (math helpers).
package fleet.compose.theme.util

fun ceil(x: Float): Float = kotlin.math.ceil(x)
