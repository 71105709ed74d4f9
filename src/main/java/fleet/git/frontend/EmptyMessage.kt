/*
 * Holds a private lambda that maps any String to an empty string.
 */
package fleet.git.frontend

private val EmptyMessage = { _: String -> "" }
