/*
 * Builds a lambda returning locationResult's exception message, or null when it succeeded.
 */
package fleet.git.frontend

private fun locationErrorMessage(locationResult: Result<Unit>) = { _: String? ->
  locationResult.exceptionOrNull()?.message
}
