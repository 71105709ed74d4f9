// The host's part of a run: starts the stand-in host, loads the plug-in, opens a folder, shows one screen and runs the steps on it.
package example

import fleet.api.FileAddress
import fleet.common.document.EditorEntity
import fleet.common.document.newEditor
import fleet.common.document.setDocumentText
import fleet.common.topology.Filesystem
import fleet.frontend.Host
import fleet.frontend.navigation.navigate
import fleet.frontend.ui.editor.Editor
import fleet.git.frontend.Expand
import fleet.git.frontend.GitBlameActionId
import fleet.git.frontend.GitChangesDiffTabLocation
import fleet.git.frontend.GitChangesTabEntity
import fleet.git.frontend.GitHistoryTabLocation
import fleet.git.frontend.gitChangesTabTypeId
import fleet.git.frontend.gitHistoryTabTypeId
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.runBlocking
import noria.Composition
import noria.model.ActionContext
import java.io.File

/**
 * Returned as the answer whenever the arguments don't fit: no REPO, an unknown command or step, or
 * a step without its value.
 */
const val USAGE = "usage: COMMAND REPO [FILE] [STEPS]; COMMAND is history, changes, gutter FILE, blame FILE or branches; " +
  "STEPS, run in order: --click TEXT, --type TITLE TEXT, --message TEXT, --check N, --open FOLDER, --filter TEXT, --select N"

fun main(args: Array<String>) {
  print(run(args.toList()))
  // Exits as soon as the output is printed, so the process ends even while other threads are still
  // running.
  System.exit(0)
}

/** Runs one command of the example and its steps, and returns what it printed. */
fun run(args: List<String>): String = runBlocking {
  val out = StringBuilder()
  val command = args.getOrNull(0)
  val repo = args.getOrNull(1)?.let { File(it).canonicalPath } ?: return@runBlocking "$USAGE\n"
  // For gutter and blame the third argument is FILE, so steps start after it; for example, "blame
  // REPO a.kt --click x" gives the steps ["--click", "x"].
  val steps = args.drop(if (command == "gutter" || command == "blame") 3 else 2)
  val scope = startHost(repo)
  // Folders named by --open are opened before any screen is built, which is why the step loop
  // below does nothing for "--open".
  steps.forEachIndexed { i, step -> if (step == "--open") Host.openFolder(FileAddress("local", File(steps[i + 1]).canonicalPath)) }
  // Waits until the plug-in scope is idle before settling, so work that the last step started
  // shows in the returned text.
  suspend fun settle(composition: Composition): String {
    scope.awaitIdle()
    return composition.settle()
  }
  suspend fun openEditor(): EditorEntity {
    // FILE is resolved against REPO, and error(USAGE) throws when it is missing.
    val file = File(repo, args.getOrNull(2) ?: error(USAGE))
    val editor = change { newEditor(FileAddress("local", file.canonicalPath), file.readText()) }
    Host.openEditor(editor)
    return editor
  }
  val composition = when (command) {
    "history" -> Host.composition(navigate(gitHistoryTabTypeId, GitHistoryTabLocation.Repository(FileAddress("local", repo))))
    "changes" -> Host.composition(navigate(gitChangesTabTypeId, GitChangesDiffTabLocation(Expand.All)))
    "gutter" -> openEditor().let { editor -> Host.composition { Editor(editor) } }
    "blame" -> openEditor().let { editor ->
      Host.trigger(GitBlameActionId, ActionContext(Host.actionContext().data + (EditorEntity::class to editor))).join()
      // The editor is composed only after the blame action's job has been joined.
      Host.composition { Editor(editor) }
    }
    "branches" -> Host.popup("git.branches")
    else -> return@runBlocking "$USAGE\n"
  }
  // Holds the text of the latest settle; it is printed before each click and once more at the end.
  var screen = settle(composition)
  var i = 0
  while (i < steps.size) {
    // Every step takes a value; --type takes a second one by advancing i once more, so the i += 2
    // below skips both values.
    val arg = steps.getOrNull(i + 1) ?: return@runBlocking "$USAGE\n"
    when (steps[i]) {
      "--click" -> {
        // Snapshot of the tabs before the click, so that tabs the click opens can be found and
        // printed.
        val tabs = Host.tabs.toList()
        out.append(screen).append("--- click \"").append(arg).append("\": ").append(if (composition.clickText(arg)) "done" else "not found").append('\n')
        settle(composition)
        Host.tabs.filter { it !in tabs }.forEach { tab -> out.append("--- opened ").append(tab).append('\n').append(settle(Host.composition(tab))) }
        // For the changes command, also appends git's short status, with its lines joined by "; ".
        if (command == "changes") out.append("--- git: ").append(gitState(repo)).append('\n')
      }
      "--type" -> composition.type(arg, steps.getOrNull(++i + 1) ?: return@runBlocking "$USAGE\n")
      "--filter" -> composition.type("Search commits", arg)
      "--message" -> change { setDocumentText(GitChangesTabEntity.all().single().commitEditor.document, arg) }
      "--check" -> composition.nodes().filter { it.nodeKind == "TriStateCheckbox" }[arg.toInt() - 1].performClick()
      "--select" -> composition.nodes().filter { it.nodeKind == "ListItem" }[arg.toInt() - 1].performClick(preview = true)
      "--open" -> {}
      else -> return@runBlocking "$USAGE\n"
    }
    i += 2
    screen = settle(composition)
  }
  out.append(screen)
  // Cancels the plug-in scope's job once the output is complete.
  scope.job.cancel()
  out.toString()
}

/** Starts the stand-in host, loads the plug-in's start class and opens the folder [repo]. */
suspend fun startHost(repo: String): PluginScope {
  // The scope is set on Host before the filesystem is registered and the plug-in is loaded.
  val scope = PluginScope()
  Host.pluginScope = scope
  Filesystem.register(Filesystem("local"))
  Host.load("fleet.git.frontend.GitFrontendPlugin")
  Host.openFolder(FileAddress("local", repo))
  return scope
}

/** Clicks what shows [text]: a node, text drawn on a canvas, or an editor line (its change marker). */
private fun Composition.clickText(text: String): Boolean {
  // Tries a node showing the text first, then text drawn on a canvas, then a change marker on an
  // editor line with that text.
  if (click(text)) return true
  val nodes = nodes()
  nodes.firstOrNull { n -> n.nodeLines.any { it.startsWith("text \"$text\"") } }
    ?.let { drawn -> return generateSequence(drawn) { it.nodeParent }.any { it.performClick() } }
  val line = nodes.firstOrNull { it.nodeKind == "Line" && it.nodeText == text } ?: return false
  // The marker is a Canvas whose parent is a LineStatus node that sits directly under the matched
  // Line node.
  return nodes.any { it.nodeKind == "Canvas" && it.nodeParent?.nodeKind == "LineStatus" && it.nodeParent?.nodeParent === line && it.performClick() }
}

/**
 * Runs "git status -sb" in REPO, with stderr merged into the output and newlines replaced by "; ".
 */
private fun gitState(repo: String): String =
  ProcessBuilder("git", "status", "-sb").directory(File(repo)).redirectErrorStream(true).start().inputStream.bufferedReader().readText().trim().replace("\n", "; ")
