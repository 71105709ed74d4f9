// Stand-in for the host's andel.lines package (laid out lines and the blocks between them).
package andel.lines

/** A laid out line: chars [from] until [to] of the text, the [lineIdx]-th line of the layout. */
data class Line(val from: Long, val to: Long, val lineIdx: Long)

/** A block shown between text lines; [height] counts text lines. */
interface Interline {
  val binding: Binding
  val height: Float

  enum class Binding { AboveLine, BelowLine }
}
