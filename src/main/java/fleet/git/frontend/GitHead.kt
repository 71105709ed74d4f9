/*
 * Pairs a git ref with commit metadata, which may be null.
 */
package fleet.git.frontend

import fleet.git.protocol.GitRef
import fleet.git.protocol.VcsCommitMeta

data class GitHead(val ref: GitRef, val info: VcsCommitMeta?)
