// Stand-in for the host's noria.ui.events package (handler scope).
package noria.ui.events

import noria.model.ActionContext

class HandlerScope(val actionContext: ActionContext)
