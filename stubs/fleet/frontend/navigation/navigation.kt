// Stand-in for the host's fleet.frontend.navigation package (opening locations in tabs).
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.Entity
import fleet.frontend.Host
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.TabEntity

/** Opens [location] through the tab type registered as [tabTypeId]. */
suspend fun navigate(tabTypeId: String, location: Any, opts: ShowOpts = ShowOpts()): TabEntity =
  Host.open(Host.tabType(tabTypeId), location, opts)

/** The view of the open tab that shows [entity]; views are only rendered in an open tab. */
fun viewEntity(entity: Entity): LayoutEntity = Host.tabs.firstOrNull { it.view.entity == entity }?.view
  ?: error("No open tab shows $entity")
