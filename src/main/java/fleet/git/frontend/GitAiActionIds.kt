/*
 * Defines action identifiers for explaining commits and suggesting commit messages.
 */
package fleet.git.frontend

import noria.model.ActionId

object GitAiActionIds {
  val ExplainCommit: ActionId = ActionId("ai/explain-commit")
  val SuggestCommitMessage: ActionId = ActionId("ai/suggest-commit-message")
}
