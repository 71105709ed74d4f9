// Stand-in for the host's fleet.frontend.ui.triggers package (action ids of git triggers).
package fleet.frontend.ui.triggers

import noria.model.ActionId

enum class GitActionId(val id: ActionId) {
  GitPush(ActionId("git.push")),
  GitPull(ActionId("git.pull")),
  GitPullNPush(ActionId("git.pullNPush")),
}
