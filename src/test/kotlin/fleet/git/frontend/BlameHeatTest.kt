/*
 * Checks the alpha suffix that blameChunkColor gives for pairs of heat and commit count.
 */
package fleet.git.frontend

import kotlinx.coroutines.runBlocking
import noria.Composition
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.assertEquals

class BlameHeatTest {
  @Test
  fun `heat alpha takes one ramp below five commits and two from five`() = runBlocking {
    val colors = mutableListOf<String>()
    Composition(this) {
      // Pairs are (heat, count); heat 0, the newest commit, gets alpha 1.0 except when count is 0,
      // which gives no suffix.
      listOf(0 to 0, 3 to 3, 2 to 3, 0 to 3, 10 to 10, 6 to 10, 5 to 10, 0 to 10).forEach { (heat, count) ->
        colors += blameChunkColor(heat, count).toString()
      }
    }.render()
    assertEquals(
      listOf("", "@0.25", "@0.5", "@1.0", "@0.25", "@0.45", "@0.5", "@1.0").map { "gitDiffBackgroundBlame$it" },
      colors,
    )
  }
}
