/*
 * Serializable value describing a revision diff tab: its display texts, directory, diff target,
 * expand mode and saved carets.
 */
package fleet.git.frontend

import andel.editor.CaretPosition
import fleet.api.FileAddress
import kotlinx.serialization.Serializable

/**
 * Tooltip and statusBar may be null; carets holds a pair of caret lists per file, is encoded
 * through CaretsSerializer, and defaults to an empty map.
 */
@Serializable
data class GitRevisionDiffTabLocaion(val title: String,
                                     val tooltip: String?,
                                     val statusBar: String?,
                                     val directory: FileAddress,
                                     val target: GitDiffTarget,
                                     val expand: Expand,
                                     @Serializable(with = CaretsSerializer::class)
                                     val carets: Map<FileAddress, Pair<List<CaretPosition>, List<CaretPosition>>> = emptyMap())
