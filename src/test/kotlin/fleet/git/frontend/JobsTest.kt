/*
 * Runs each of the plug-in's jobs the way a command line does, through example.run with a job
 * name, a repository path and scripted steps such as --click, --select, --filter and --message,
 * then checks the printed screen. Output after a step follows a marker line such as "--- click",
 * and each opened tab is a "--- opened" line. Tests split the screen on those markers to compare
 * the state before and after a step.
 */
package fleet.git.frontend

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

// One test a job (design.md), each run as a user runs it: the example host, the plug-in's start, a real repository.
// Each class runs in a JVM of its own, as the host stand-in is one per JVM.

private fun run(vararg args: String) = example.run(args.toList())

/** The printed list row (its graph canvas and text) that shows [text]. */
private fun row(screen: String, text: String) = screen.split("ListItem").first { "UiText \"$text\"" in it }

/** main: first, then feature (merged) and main work, then the merge. */
private fun historyRepo() = TestRepo().apply {
  commit("first", "src/a.txt" to "one\n")
  git("checkout", "-q", "-b", "feature")
  commit("feature work", "src/b.txt" to "b\n", author = "Bob")
  git("checkout", "-q", "main")
  commit("main work\n\nwith a body", "src/a.txt" to "one\ntwo\n")
  // --no-ff makes a merge commit with two parents, the row HistoryJobTest expects to be drawn
  // hollow.
  git("merge", "-q", "--no-ff", "feature", "-m", "Merge feature")
}

class HistoryJobTest {
  @Test
  fun `lists the commits newest first with their graph nodes`() {
    val screen = run("history", historyRepo().dir.path)
    // Each subject's first offset on the screen. The list equals its sorted copy only if the rows
    // run newest first, and the next check rules out -1 for a missing row, which would sort first.
    val order = listOf("Merge feature", "main work", "feature work", "first").map { screen.indexOf("UiText \"$it\"") }
    assertEquals(order.sorted(), order)
    assertTrue(order.all { it >= 0 })
    assertTrue("stroke=2" in row(screen, "Merge feature"), "a merge is hollow")
    assertTrue("fill" in row(screen, "first") && "line (8, 36)" !in row(screen, "first"), "the last commit has no line down")
    assertTrue("line (8, -2)" !in row(screen, "Merge feature"), "the first commit has no line up")
  }
}

class FiltersJobTest {
  @Test
  fun `filters by text and offers the authors`() {
    // --filter work keeps main work and feature work; the part after the Author click shows the
    // opened author menu.
    val screen = run("history", historyRepo().dir.path, "--filter", "work", "--click", "Author: All").substringAfter("--- click")
    assertTrue("UiText \"main work\"" in screen && "UiText \"feature work\"" in screen)
    assertFalse("UiText \"first\"" in screen || "UiText \"Merge feature\"" in screen)
    // The menu entries lie between its Author title and the Branch button: All, Me, then Bob. Ann,
    // the configured user, is not listed by name.
    val authors = screen.substringAfter("UiText \"Author\"").substringBefore("Branch:")
    assertEquals(listOf("All", "Me", "Bob <ann@example.org>"), Regex("UiText \"([^\"]*)\"").findAll(authors).map { it.groupValues[1] }.toList())
  }
}

class CommitDetailsJobTest {
  @Test
  fun `shows the selected commit's info and its files as a tree`() {
    val repo = historyRepo()
    // HEAD~1 follows the merge's first parent to main work, the commit whose details are expected
    // after --select 2.
    val hash = repo.git("rev-parse", "HEAD~1").trim()
    val screen = run("history", repo.dir.path, "--select", "2", "--click", "Expand").substringAfter("--- click")
    assertTrue("UiText \"main work\\n\\nwith a body\"" in screen, screen)
    // Author, date and full hash sit on consecutive lines. main work was the third commit, dated
    // 10:00:03, and it prints at minute precision as 10:00.
    assertTrue("UiText \"Ann <ann@example.org>\"\n.*UiText \"2024-01-01 10:00\"\n.*UiText \"$hash\"".toRegex().containsMatchIn(screen), screen)
    val tree = screen.substringAfter("UiText \"src\"")
    assertTrue("UiText \"a.txt\"" in tree && "UiText \"Modified\"" in tree, screen)
  }
}

class CommitTabJobTest {
  @Test
  fun `opens the commit's tab from the list`() {
    // With no --select, the tab that opens is the merge's: its first line names Merge feature. Its
    // diff shows what feature brought in, src/b.txt added with the line b.
    val screen = run("history", historyRepo().dir.path, "--click", "Open Commit")
    val tab = screen.substringAfter("--- opened Tab git.revision")
    assertTrue("Merge feature" in tab.lineSequence().first())
    assertTrue("UiText \"Added src/b.txt\"" in tab && "UiText \"+b\"" in tab, tab)
  }
}

class ChangesJobTest {
  @Test
  fun `lists the changes and commits the selected files`() {
    val repo = TestRepo().apply { commit("first", "a.txt" to "one\ntwo\n") }
    repo.write("a.txt", "one\nTWO\n")
    repo.write("new.txt", "new\n")
    repo.write("staged.txt", "staged\n")
    repo.git("add", "staged.txt")
    // The click on a.txt opens the file rather than ticking it, so Commit records only what was
    // checked beforehand, the staged file.
    val screen = run("changes", repo.dir.path, "--click", "a.txt", "--message", "Add staged", "--click", "Commit")
    val before = screen.substringBefore("--- click")
    // Before any click, the unstaged modification starts unchecked and the staged addition
    // checked.
    assertTrue("TriStateCheckbox state=Unchecked\n        UiText \"Modified\"" in before, before)
    assertTrue("TriStateCheckbox state=Checked\n        UiText \"Added\"" in before, before)
    assertTrue("UiText \"Untracked\"" in before && "Line \"2: TWO\"" in before, before)
    val opened = screen.substringAfter("--- click \"a.txt\"")
    assertTrue("--- opened Tab editor ${File(repo.dir, "a.txt").canonicalPath} caret=2:1" in opened, opened)
    assertTrue("CellConsumer \"${File(repo.dir, "a.txt").canonicalPath}  Modified\"" in opened, opened)
    assertEquals("Add staged\n\nstaged.txt", repo.git("log", "-1", "--format=%s", "--name-only").trim())
    assertFalse("UiText \"Added\"" in screen.substringAfterLast("--- click"))
  }
}

class SyncJobTest {
  @Test
  fun `pushes the outgoing commits`() {
    val repo = TestRepo().apply { commit("first", "a.txt" to "a\n") }
    val bare = repo.remote()
    repo.commit("local work", "a.txt" to "b\n")
    val screen = run("changes", repo.dir.path, "--click", "Push")
    // Before the push, main is one commit ahead of origin/main and none behind.
    assertTrue("UiText \"↑1 ↓0\"" in screen.substringBefore("--- click"))
    assertTrue("UiText \"local work\"" in screen.substringBefore("--- click"))
    assertEquals("local work", repo.git("--git-dir", bare.path, "log", "-1", "--format=%s").trim())
    // The screen printed after the git step shows both counts back at zero.
    assertTrue("UiText \"↑0 ↓0\"" in screen.substringAfter("--- git"), screen)
  }
}

class ChangeMarkersJobTest {
  @Test
  fun `marks the changed lines and reverts one on click`() {
    val repo = TestRepo().apply { commit("first", "a.txt" to "one\ntwo\nthree\nfour\n") }
    repo.write("a.txt", "one\nTWO\nthree\nfive\n")
    val screen = run("gutter", repo.dir.path, "a.txt", "--click", "2: TWO")
    val before = screen.substringBefore("--- click")
    assertTrue(Regex("Line \"2: TWO\"\\n.*\\n.*\\n.*\\n.*gitDiffBackgroundModifiedInactive radii=2,2,2,2").containsMatchIn(before), before)
    assertTrue("gitDiffBackgroundDeleted" !in before && "Line \"4: five\"" in before, before)
    val after = screen.substringAfter("--- click")
    assertTrue("Line \"2: two\"" in after && "Line \"4: five\"" in after, after)
  }
}

class BlameJobTest {
  @Test
  fun `shows date and author per chunk and opens the commit`() {
    val repo = TestRepo().apply {
      commit("first", "a.txt" to "one\ntwo\n")
      commit("second", "a.txt" to "one\nTWO\n", author = "Bob")
    }
    val screen = run("blame", repo.dir.path, "a.txt", "--click", "Bob")
    assertTrue(Regex("text \"2024-01-01\" at .*\\n.*text \"Ann\"").containsMatchIn(screen), screen)
    assertTrue("color=gitDiffBackgroundBlame@1.0" in screen && "color=gitDiffBackgroundBlame@0.25" in screen, screen)
    assertTrue("menu=[Close Git Blame | Show Diff]" in screen)
    val opened = screen.substringAfter("--- click").lines().filter { it.startsWith("--- opened") }
    // Clicking Bob's chunk opens the history tab first, then the tab of the second commit.
    assertTrue(opened[0].startsWith("--- opened Tab git.history") && "second" in opened[1], opened.toString())
  }
}

class BranchesJobTest {
  @Test
  fun `shows the head, three local branches, the rest in a submenu, and the remotes`() {
    val repo = TestRepo().apply { commit("first", "a.txt" to "a\n") }
    repo.remote()
    // With five extra branches, main and the first three come inline, and b4 and b5 overflow into
    // More Local Branches.
    listOf("b1", "b2", "b3", "b4", "b5").forEach { repo.git("branch", it) }
    val screen = run("branches", repo.dir.path)
    val expected = """
      |  header "${repo.dir.name}"
      |  action "New Branch…"
      |  item "main" current=true
      |  item "b1"
      |  item "b2"
      |  item "b3"
      |  submenu "More Local Branches"
      |    item "b4"
      |    item "b5"
      |  submenu "Remote Branches"
      |    item "origin/main"""".trimMargin()
    // timeAgo attributes are stripped so that the expected block carries no relative times.
    assertTrue(expected in screen.replace(Regex(" timeAgo=.*"), ""), screen)
  }
}

class AmendJobTest {
  @Test
  fun `lists the amended files and opens one where its navigation lands`() {
    val repo = TestRepo().apply {
      commit("first", "a.txt" to "a\n", "b.txt" to "one\ntwo\nthree\n")
      commit("second", "b.txt" to "one\ntwo\nTHREE\n")
    }
    repo.write("a.txt", "A\n")
    // After Amend the list holds the last commit's files, so b.txt appears. Clicking it opens the
    // editor at 3:1, the line that second changed.
    val screen = run("changes", repo.dir.path, "--click", "Amend", "--click", "b.txt")
    val amended = screen.substringAfter("--- click \"Amend\"")
    assertTrue("UiText \"Amend Commit\"" in amended && "UiText \"b.txt\"" in amended, amended)
    assertTrue("--- opened Tab editor ${File(repo.dir, "b.txt").canonicalPath} caret=3:1" in screen, screen)
  }
}
