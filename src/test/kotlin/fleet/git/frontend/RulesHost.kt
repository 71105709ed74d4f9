package fleet.git.frontend

import fleet.api.FileAddress
import fleet.common.topology.Filesystem
import fleet.frontend.Host
import fleet.frontend.navigation.navigate
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.runBlocking
import noria.NoriaContext

/** The stand-in host with the plug-in loaded, as a run sets it up; one per test class (one JVM each). */
internal object RulesHost {
  val scope: PluginScope by lazy {
    PluginScope().also {
      Host.pluginScope = it
      Filesystem.register(Filesystem("local"))
      Host.load("fleet.git.frontend.GitFrontendPlugin")
    }
  }

  fun address(repo: TestRepo) = FileAddress("local", repo.dir.canonicalPath)

  /** Opens the repo's folder in the host and gives its loaded repository. */
  fun open(repo: TestRepo): RepositoryEntity = runBlocking {
    scope // loads the plug-in first
    Host.openFolder(address(repo))
    scope.awaitIdle()
    repositoryOf(address(repo))!!
  }

  /** A repo in the middle of a merge that conflicts in c.txt; [files] are in its first commit. */
  fun mergeConflict(vararg files: Pair<String, String>) = TestRepo().apply {
    commit("one", "c.txt" to "a\n", *files)
    git("checkout", "-q", "-b", "other")
    commit("two", "c.txt" to "b\n")
    git("checkout", "-q", "main")
    commit("three", "c.txt" to "c\n")
    runCatching { git("merge", "other") }
  }

  /** The printed screen of [content] once its effects settle. */
  fun screen(content: NoriaContext.() -> Unit): String = runBlocking {
    val composition = Host.composition(content)
    scope.awaitIdle()
    composition.settle()
  }

  /** The printed changes tab (one per host), showing [repository] when given. */
  fun changesTab(repository: RepositoryEntity? = null): String = runBlocking {
    val composition = Host.composition(navigate(gitChangesTabTypeId, GitChangesDiffTabLocation(Expand.All)))
    repository?.let { change { selectRepository(GitChangesTabEntity.single(), it) } }
    scope.awaitIdle()
    composition.settle()
  }
}
