// The host's part of a run: starts the stand-in host, loads the plug-in, opens a folder, shows one screen.
package example

import fleet.api.FileAddress
import fleet.common.document.EditorEntity
import fleet.common.document.newEditor
import fleet.common.topology.Filesystem
import fleet.frontend.Host
import fleet.frontend.navigation.navigate
import fleet.frontend.ui.editor.Editor
import fleet.git.frontend.Expand
import fleet.git.frontend.GitBlameActionId
import fleet.git.frontend.GitChangesDiffTabLocation
import fleet.git.frontend.GitHistoryTabLocation
import fleet.git.frontend.gitChangesTabTypeId
import fleet.git.frontend.gitHistoryTabTypeId
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.runBlocking
import noria.Composition
import noria.model.ActionContext
import java.io.File

const val USAGE = "usage: COMMAND REPO [ARGS] [--click TEXT]; COMMAND is history [--filter TEXT] [--select N], changes, gutter FILE, blame FILE or branches"

fun main(args: Array<String>) {
  print(run(args.toList()))
  System.exit(0)
}

/** Runs one command of the example and returns what it printed. */
fun run(args: List<String>): String = runBlocking {
  val out = StringBuilder()
  val command = args.getOrNull(0)
  val repo = args.getOrNull(1)?.let { File(it).canonicalPath } ?: return@runBlocking "$USAGE\n"
  fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
  val scope = startHost(repo)
  suspend fun settle(composition: Composition): String {
    scope.awaitIdle()
    return composition.settle()
  }
  suspend fun openEditor(): EditorEntity {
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
      Host.composition { Editor(editor) }
    }
    "branches" -> Host.popup("git.branches")
    else -> return@runBlocking "$USAGE\n"
  }
  settle(composition)
  option("--filter")?.let { composition.type("Search commits", it) }
  option("--select")?.let { n ->
    settle(composition)
    val row = composition.nodes().filter { it.nodeKind == "ListItem" }[n.toInt() - 1]
    row.performClick(preview = true)
  }
  var screen = settle(composition)
  option("--click")?.let { text ->
    val tabs = Host.tabs.toList()
    out.append(screen).append("--- click \"").append(text).append("\": ").append(if (composition.clickText(text)) "done" else "not found").append('\n')
    screen = settle(composition)
    Host.tabs.filter { it !in tabs }.forEach { tab -> out.append("--- opened ").append(tab).append('\n').append(settle(Host.composition(tab))) }
    if (command == "changes") out.append("--- git: ").append(gitState(repo)).append('\n')
  }
  out.append(screen)
  scope.job.cancel()
  out.toString()
}

/** Starts the stand-in host, loads the plug-in's start class and opens the folder [repo]. */
suspend fun startHost(repo: String): PluginScope {
  val scope = PluginScope()
  Host.pluginScope = scope
  Filesystem.register(Filesystem("local"))
  Host.load("fleet.git.frontend.GitFrontendPlugin")
  Host.openFolder(FileAddress("local", repo))
  return scope
}

/** Clicks what shows [text]: a node, text drawn on a canvas, or an editor line (its change marker). */
private fun Composition.clickText(text: String): Boolean {
  if (click(text)) return true
  val nodes = nodes()
  nodes.firstOrNull { n -> n.nodeLines.any { it.startsWith("text \"$text\"") } }
    ?.let { drawn -> return generateSequence(drawn) { it.nodeParent }.any { it.performClick() } }
  val line = nodes.firstOrNull { it.nodeKind == "Line" && it.nodeText == text } ?: return false
  return nodes.any { it.nodeKind == "Canvas" && it.nodeParent?.nodeKind == "LineStatus" && it.nodeParent?.nodeParent === line && it.performClick() }
}

private fun gitState(repo: String): String =
  ProcessBuilder("git", "status", "-sb").directory(File(repo)).redirectErrorStream(true).start().inputStream.bufferedReader().readText().trim().replace("\n", "; ")
