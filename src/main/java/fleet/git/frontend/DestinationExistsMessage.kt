/*
 * Builds a lambda that ignores its argument and returns a fixed message naming repoName.
 */
package fleet.git.frontend

private fun destinationExistsMessage(repoName: String) = { _: String? ->
  "Destination path '$repoName' already exists and is not an empty directory"
}
