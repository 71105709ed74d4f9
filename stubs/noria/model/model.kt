// Stand-in for the host's noria.model package (action ids, contexts, triggers).
package noria.model

data class ActionId(val id: String)

class ActionContext(val data: Map<Any, Any?> = emptyMap()) {
  operator fun get(key: Any): Any? = data[key]
}

enum class CommonTrigger { Cancel, Confirm }

data class Shortcut(val text: String) {
  override fun toString() = text
}

open class LookupScope(val actionContext: ActionContext)

class PerformScope(actionContext: ActionContext) : LookupScope(actionContext)
