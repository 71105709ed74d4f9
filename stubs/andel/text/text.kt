// Stand-in for the host's andel.text package (texts and their lines).
package andel.text

class Text(val string: String) {
  fun view(): TextView = TextView(string)

  override fun toString(): String = string
}

class TextView(val string: String)

/** Line [lineNumber]: chars [fromChar] until [toChar]; [toCharIncludingSeparator] also covers its line break. */
data class TextLine(val lineNumber: Long, val fromChar: Long, val toChar: Long, val toCharIncludingSeparator: Long)

/** The lines of a text split at '\n' (a text ending with '\n' has an empty last line). */
class TextLines(private val string: String) {
  private val starts: List<Int> = listOf(0) + string.indices.filter { string[it] == '\n' }.map { it + 1 }

  val lineCount: Int get() = starts.size

  fun line(lineNumber: Long): TextLine {
    val n = lineNumber.toInt().coerceIn(0, starts.size - 1)
    val end = if (n + 1 < starts.size) starts[n + 1] - 1 else string.length
    return TextLine(n.toLong(), starts[n].toLong(), end.toLong(), if (n + 1 < starts.size) end + 1L else end.toLong())
  }

  fun atCharOffset(offset: Long): TextLine = line((starts.indexOfLast { it <= offset }).toLong())
}

fun TextView.textLines(): TextLines = TextLines(string)
