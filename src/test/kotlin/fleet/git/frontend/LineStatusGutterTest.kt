package fleet.git.frontend

import androidx.compose.ui.input.pointer.PointerEventType
import fleet.common.document.newEditor
import fleet.frontend.Host
import fleet.frontend.ui.editor.Editor
import fleet.kernel.change
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.assertEquals

class LineStatusGutterTest {
  /** Each line's bars as `Kind@y:radii` (radii: top start, top end, bottom end, bottom start). */
  private fun bars(screen: String): Map<String, List<String>> = buildMap<String, MutableList<String>> {
    var line = ""
    screen.lines().map { it.trim() }.forEach { l ->
      if (l.startsWith("Line ")) line = l.substringAfter(": ").removeSuffix("\"").also { put(it, mutableListOf()) }
      // A Line row starts a new key from its text after ": ", and each later rrect appends kind, y
      // and radii. For example, "rrect (0, 12) 4x16 color=gitDiffBackgroundDeletedInactive
      // radii=2,2,0,0" adds Deleted@12:2,2,0,0.
      if (l.startsWith("rrect")) getValue(line) += l.substringAfter("gitDiffBackground").substringBefore("Inactive").substringBefore(' ') +
        "@" + l.substringAfter(", ").substringBefore(")") + ":" + l.substringAfter("radii=")
    }
  }

  @Test
  fun `bars round at block ends, deletions get edge markers, an opened modified diff squares its bottom`() {
    val repo = TestRepo().apply { commit("one", "f.txt" to "a\nb\nc\nd\ne\nf\ng\nh\n") }
    // Against a..h the new text modifies b, inserts x y z after c, drops e between d and f, and
    // modifies g and h. The final newline gives the empty last line.
    val file = java.io.File(repo.dir, "f.txt").apply { writeText("a\nB\nc\nx\ny\nz\nd\nf\nG\nH\n") }
    RulesHost.open(repo)
    val editor = runBlocking { change { newEditor(RulesHost.address(repo).copy(path = file.canonicalPath), file.readText()) }.also { Host.openEditor(it) } }
    // A multi-line block rounds only its outer corners. The dropped e is marked on both
    // neighbours: at y 12 on d with top corners rounded, and at y 0 on f with bottom corners
    // rounded.
    assertEquals(
      mapOf(
        "a" to listOf(), "B" to listOf("Modified@0:2,2,2,2"), "c" to listOf(),
        "x" to listOf("Added@0:2,2,0,0"), "y" to listOf("Added@0:0,0,0,0"), "z" to listOf("Added@0:0,0,2,2"),
        "d" to listOf("Deleted@12:2,2,0,0"), "f" to listOf("Deleted@0:0,0,2,2"),
        "G" to listOf("Modified@0:2,2,0,0"), "H" to listOf("Modified@0:0,0,2,2"), "" to listOf(),
      ),
      bars(RulesHost.screen { Editor(editor) }),
    )
    runBlocking {
      change {
        val diff = GitDocumentDiff.of(editor)!!
        // 1 and 8 are the zero-based lines of B and G, the starts of the two modified blocks.
        GitGutterToggleDiffAction(diff, editor, 1, false)(this)
        GitGutterToggleDiffAction(diff, editor, 8, false)(this)
      }
    }
    val opened = bars(RulesHost.screen { Editor(editor) })
    // With their diffs opened, the blocks' last bars lose their bottom rounding: B keeps only its
    // top corners, and H becomes square.
    assertEquals(listOf("Modified@0:2,2,0,0"), opened["B"])
    assertEquals(listOf("Modified@0:0,0,0,0"), opened["H"])
  }

  @Test
  fun `hovering a changed line highlights its whole block`() {
    val repo = TestRepo().apply { commit("one", "f.txt" to "a\nb\n") }
    val file = java.io.File(repo.dir, "f.txt").apply { writeText("a\nx\ny\nb\nz\n") }
    RulesHost.open(repo)
    val editor = runBlocking { change { newEditor(RulesHost.address(repo).copy(path = file.canonicalPath), file.readText()) }.also { Host.openEditor(it) } }
    val composition = Host.composition { Editor(editor) }
    runBlocking { composition.settle() }
    composition.nodes().first { it.nodeKind == "Canvas" && it.nodeParent?.nodeParent?.nodeText == "2: x" }.performPointer(PointerEventType.Enter)
    // x and y form one block, and both turn to the active color at 6 wide. z, a separate block
    // after b, stays inactive at 4 wide.
    val hovered = runBlocking { composition.settle() }.lines().filter { it.trim().startsWith("rrect") }.map { it.trim() }
    assertEquals(
      listOf("(0, 0) 6x16 color=gitDiffBackgroundAdded ", "(0, 0) 6x16 color=gitDiffBackgroundAdded ", "(0, 0) 4x16 color=gitDiffBackgroundAddedInactive "),
      hovered.map { it.removePrefix("rrect ").substringBefore("radii") },
    )
  }

  @Test
  fun `without a diff every line is SAME`() {
    // The range is inclusive at both ends, so 2 to 4 gives three lines.
    assertEquals("2: SAME\n3: SAME\n4: SAME", buildLineStatusDiff(null, 2, 4).toString())
  }
}
