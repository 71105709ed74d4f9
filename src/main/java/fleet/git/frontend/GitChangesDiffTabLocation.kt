/*
 * Serializable location for a Git changes diff tab, holding only an Expand value.
 */
package fleet.git.frontend

import kotlinx.serialization.Serializable

@Serializable
data class GitChangesDiffTabLocation(val expand: Expand)
