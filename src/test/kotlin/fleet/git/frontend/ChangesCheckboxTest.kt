/*
 * Tests the changes tab's tristate checkboxes: the mapping from a selected count, and per-file and
 * header states during a merge with conflicts.
 */
package fleet.git.frontend

import fleet.compose.theme.components.checkbox.CheckboxState
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ChangesCheckboxTest {
  @Test
  fun `the header checkbox is unchecked, partial or checked by the selected count`() {
    assertEquals(
      listOf(CheckboxState.Unchecked, CheckboxState.Partial, CheckboxState.Checked),
      listOf(0.toCheckboxState(3), 2.toCheckboxState(3), 3.toCheckboxState(3)),
    )
  }

  @Test
  fun `conflicts are never selected and the header checkbox counts the other changes only`() {
    val repo = RulesHost.mergeConflict("u.txt" to "u\n")
    val entity = RulesHost.open(repo)
    fun header() = RulesHost.changesTab().lines().first { "TriStateCheckbox" in it }.trim()
    // With only conflicts present nothing can be selected, so the header is unchecked and
    // disabled.
    assertEquals("TriStateCheckbox state=Unchecked enabled=false", header())

    repo.write("s.txt", "s\n")
    repo.write("p.txt", "p\n")
    repo.git("add", "s.txt", "p.txt")
    // p.txt is staged and then changed again (partial); s.txt is only staged (checked).
    repo.write("p.txt", "p2\n")
    repo.write("u.txt", "u2\n")
    // A refresh is needed for the file status entities to reflect the disk.
    runBlocking { refreshRepository(entity) }
    assertEquals(
      mapOf("c.txt" to CheckboxState.Unchecked, "p.txt" to CheckboxState.Partial, "s.txt" to CheckboxState.Checked, "u.txt" to CheckboxState.Unchecked),
      FileStatusEntity.all().associate { it.address.path.substringAfterLast('/') to it.toCheckboxState() },
    )
    assertEquals("TriStateCheckbox state=Partial", header())
  }
}
