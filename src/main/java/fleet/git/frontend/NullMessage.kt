/*
 * Holds a private lambda that ignores its nullable String and returns null.
 */
package fleet.git.frontend

private val NullMessage = { _: String? -> null }
