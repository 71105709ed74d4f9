/*
 * Builds a parameterless lambda that reads shipHost.connection each time it is invoked.
 */
package fleet.git.frontend

import fleet.supervisor.api.ShipHostEntity

private fun shipHostConnection(shipHost: ShipHostEntity) = {
  shipHost.connection
}
