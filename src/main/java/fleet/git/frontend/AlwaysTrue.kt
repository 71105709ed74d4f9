/*
 * Holds a private lambda that ignores its Boolean argument and always returns true.
 */
package fleet.git.frontend

private val AlwaysTrue = { _: Boolean -> true }
