// Stand-in for the host's fleet.frontend.core package (the frontend's storage key).
package fleet.frontend.core

/** Durable entities kept by the frontend's own storage carry this key. */
const val frontendDbStorageKey: String = "frontend"
