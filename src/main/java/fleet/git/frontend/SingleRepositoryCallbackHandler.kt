/*
 * Adapts a repository-and-branch callback into a perform handler that launches it in the plugin
 * scope with the captured repository and branch.
 */
package fleet.git.frontend

import fleet.git.protocol.VcsBranch
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.launch
import noria.model.LookupScope
import noria.model.PerformScope

internal class SingleRepositoryCallbackHandler(
  private val scope: PluginScope,
  private val callback: suspend LookupScope.(RepositoryEntity, VcsBranch) -> Unit,
  private val currentRepository: RepositoryEntity,
  private val currentBranch: VcsBranch,
) : (PerformScope) -> Unit {
  /**
   * Returns at once; the callback may finish later.
   */
  override fun invoke(performScope: PerformScope) {
    // The callback is run asynchronously in the plugin scope
    scope.launch {
      callback(performScope, currentRepository, currentBranch)
    }
  }
}
