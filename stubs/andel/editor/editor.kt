// Stand-in for the host's andel.editor package (carets).
package andel.editor

import kotlinx.serialization.Serializable

/** A caret at char [offset], with its selection from [selectionStart] to [selectionEnd]. */
@Serializable
data class CaretPosition(val offset: Long, val selectionStart: Long = offset, val selectionEnd: Long = offset)
