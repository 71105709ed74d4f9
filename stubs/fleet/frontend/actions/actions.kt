// Stand-in for the host's fleet.frontend.actions package (what an action context holds).
package fleet.frontend.actions

import fleet.frontend.layout.WindowEntity
import noria.model.ActionContext

/** The window the action was triggered in. */
val ActionContext.windowEntity: WindowEntity? get() = this[WindowEntity::class] as WindowEntity?
