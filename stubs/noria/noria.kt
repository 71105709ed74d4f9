// Stand-in for the host's noria package (the recorded UI tree, positional state, its render loop).
package noria

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.RememberObserver
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import fleet.compose.theme.components.MenuItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import noria.model.ActionContext
import noria.ui.core.ActionContextCollector
import noria.ui.events.HandlerScope

/** A node of the recorded UI tree; composables are extensions of it. */
open class NoriaContext internal constructor(
  val composition: Composition,
  val nodeParent: NoriaContext?,
  val nodeKind: String,
  val nodeText: String?,
  val nodeAttrs: Map<String, Any?>,
  val clickHandler: (() -> Unit)?,
  internal val nodePath: String,
) : RowScope, ColumnScope, BoxScope {
  var nodeModifier: Modifier = Modifier
    internal set
  val nodeChildren = mutableListOf<NoriaContext>()
  val nodeLines = mutableListOf<String>()
  val nodeLocals = HashMap<CompositionLocal<*>, Any?>()
  internal val nodeScopes = ArrayList<Int>()
  private var slotIndex = 0

  /**
   * Here weight and matchParentSize only record an element on the modifier. In Compose, weight
   * sizes the child by its share of the space left in the Row or Column after unweighted children
   * are measured. matchParentSize sizes the child to the Box once the other children have been
   * measured.
   */
  override fun Modifier.weight(weight: Float, fill: Boolean): Modifier = then("weight", weight)
  override fun Modifier.matchParentSize(): Modifier = then("matchParentSize")

  @Suppress("UNCHECKED_CAST")
  fun <T> getCurrent(local: CompositionLocal<T>): T {
    var n: NoriaContext? = this
    while (n != null) {
      if (n.nodeLocals.containsKey(local)) return n.nodeLocals[local] as T
      n = n.nodeParent
    }
    return local.default()
  }

  fun performClick(preview: Boolean = false): Boolean {
    val h = (if (preview) nodeAttrs["onPreview"] as? () -> Unit else null) ?: clickHandler ?: nodeModifier.handler("clickable")
    h?.invoke()
    return h != null
  }

  fun performPointer(type: PointerEventType, buttons: PointerButtons = PointerButtons(0)) {
    nodeModifier.elements.filter { it.name == "pointer" && (it.value as Pair<*, *>).first == type }
      .forEach { @Suppress("UNCHECKED_CAST") ((it.value as Pair<*, *>).second as (PointerEvent) -> Unit)(PointerEvent(buttons)) }
  }

  val nodeTooltip: String? get() = nodeModifier.elements.lastOrNull { it.name == "tooltip" }?.value as? String
  @Suppress("UNCHECKED_CAST")
  val nodeMenuItems: List<MenuItem> get() = nodeModifier.elements.filter { it.name == "menu" }.flatMap { it.value as List<MenuItem> }

  internal fun slotKey(): String = "$nodePath${nodeScopes.joinToString(".", "[", "]")}#${slotIndex++}"

  internal fun printTo(sb: StringBuilder, depth: Int) {
    val pad = "  ".repeat(depth)
    sb.append(pad).append(nodeKind)
    nodeText?.let { sb.append(" \"").append(it.replace("\n", "\\n")).append('"') }
    nodeAttrs.forEach { (k, v) -> if (v != null && k != "onPreview" && k != "model") sb.append(" $k=$v") }
    nodeModifier.elements.forEach {
      when (it.name) {
        "tooltip" -> if (it.value is String) sb.append(" tooltip=\"${(it.value as String).replace("\n", "\\n")}\"")
        "clickable" -> sb.append(" clickable")
        "background", "border" -> sb.append(" ${it.name}=${it.value}")
      }
    }
    nodeMenuItems.takeIf { it.isNotEmpty() }?.let { m -> sb.append(" menu=").append(m.joinToString(" | ", "[", "]") { it.text }) }
    sb.append('\n')
    nodeLines.forEach { sb.append(pad).append("  ").append(it).append('\n') }
    ordered().forEach { it.printTo(sb, depth + 1) }
  }

  internal fun ordered(): List<NoriaContext> = if (nodeAttrs["reverseLayout"] == true) nodeChildren.reversed() else nodeChildren

  override fun toString(): String = "$nodeKind${nodeText?.let { " \"$it\"" } ?: ""}"
}

@Suppress("UNCHECKED_CAST")
internal fun Modifier.handler(name: String): (() -> Unit)? =
  elements.lastOrNull { it.name == name || (name == "clickable" && it.name == "onClick") }?.value as? () -> Unit

/** Adds a child node and runs its content inside it. */
fun NoriaContext.emit(
  kind: String,
  text: String? = null,
  modifier: Modifier = Modifier,
  attrs: Map<String, Any?> = emptyMap(),
  onClick: (() -> Unit)? = null,
  content: (NoriaContext.() -> Unit)? = null,
): NoriaContext {
  val node = NoriaContext(composition, this, kind, text, attrs, onClick, "$nodePath/$kind${nodeChildren.size}")
  nodeChildren += node
  node.nodeModifier = node.resolve(modifier)
  content?.invoke(node)
  return node
}

@Suppress("UNCHECKED_CAST")
private fun NoriaContext.resolve(modifier: Modifier): Modifier = modifier.elements.flatMap {
  when (it.name) {
    "composed" -> resolve((it.value as (NoriaContext) -> Modifier)(this)).elements
    "tooltipContent" -> {
      emit("Tooltip", content = it.value as NoriaContext.() -> Unit)
      emptyList()
    }
    "menuBlock" -> listOf(Modifier.Element("menu", (it.value as NoriaContext.(ActionContext) -> List<MenuItem>)(this, composition.actionContext)))
    "actionContextCollector" -> {
      (it.value as ActionContextCollector).actionContext = composition.actionContext
      listOf(it)
    }
    else -> listOf(it)
  }
}.fold(Modifier as Modifier) { m, e -> m.then(e.name, e.value) }

@Suppress("UNCHECKED_CAST")
internal fun <T> NoriaContext.slot(init: () -> T): T {
  val key = slotKey()
  val c = composition
  c.visited += key
  if (c.slots.containsKey(key)) return c.slots[key] as T
  val v = init()
  c.slots[key] = v
  // This stub calls onRemembered as soon as the value is created during render and never calls
  // onAbandoned. Compose calls onRemembered only once the composition has been applied, and calls
  // onAbandoned for a remembered value whose composition is never applied.
  if (v is RememberObserver) v.onRemembered()
  return v
}

fun <T> NoriaContext.remember(f: () -> T): T = slot(f)

/** Recomputed at each render, so what it reads is always current. */
fun <T> NoriaContext.memo(f: NoriaContext.() -> T): T = f()

fun <T> NoriaContext.state(init: () -> T): StateCell<T> = slot { StateCellImpl(init()) }

interface StateCell<T> {
  fun read(): T
  fun update(f: (T) -> T)
}

class StateCellImpl<T>(@Volatile private var value: T) : StateCell<T> {
  override fun read(): T = value
  @Synchronized override fun update(f: (T) -> T) { value = f(value) }
}

fun <T> StateCell<T>.readNonReactive(): T = read()

fun <T> StateCell<T>.set(value: T) = update { value }

private class Effect(val keys: List<Any?>, val job: Job)

internal fun NoriaContext.launchEffect(keys: Array<out Any?>, block: suspend CoroutineScope.() -> Unit) {
  val key = slotKey()
  val c = composition
  c.visited += key
  val old = c.slots[key] as? Effect
  if (old != null && old.keys == keys.toList()) return
  old?.job?.cancel()
  c.slots[key] = Effect(keys.toList(), c.scope.launch(block = block))
}

object ClosureContext

/** Renders content into a recorded tree, prints it and clicks its nodes. */
class Composition(val scope: CoroutineScope, val content: NoriaContext.() -> Unit) {
  internal val slots = HashMap<String, Any?>()
  internal val visited = HashSet<String>()
  val locals = HashMap<CompositionLocal<*>, Any?>()
  var actionContext = ActionContext()
  /** How many rows of each list are on screen (asked for); raise it to scroll down. */
  var visibleListRows = Int.MAX_VALUE
  var root: NoriaContext? = null
    private set

  fun render(): NoriaContext = synchronized(this) {
    visited.clear()
    val r = NoriaContext(this, null, "root", null, emptyMap(), null, "")
    r.nodeLocals.putAll(locals)
    rendering.set(true)
    try {
      r.content()
    } finally {
      rendering.set(false)
    }
    slots.keys.filter { it !in visited }.forEach {
      when (val v = slots.remove(it)) {
        is Effect -> v.job.cancel()
        is RememberObserver -> v.onForgotten()
      }
    }
    root = r
    r
  }

  fun print(): String = buildString { (root ?: render()).ordered().forEach { it.printTo(this, 0) } }

  fun nodes(): List<NoriaContext> = buildList {
    fun walk(n: NoriaContext) {
      add(n)
      n.ordered().forEach(::walk)
    }
    (root ?: render()).ordered().forEach(::walk)
  }

  /** Clicks the first node whose text, tooltip, icon or menu item text is text; a click goes up to the nearest handler. */
  fun click(text: String, preview: Boolean = false): Boolean {
    for (n in nodes()) {
      n.nodeMenuItems.firstOrNull { it.text == text }?.let { item ->
        (item as? MenuItem.Action)?.action?.invoke(HandlerScope(actionContext))
        return true
      }
      if (n.nodeText == text || n.nodeTooltip == text || n.nodeAttrs["icon"] == text) {
        var h: NoriaContext? = n
        while (h != null && !h.performClick(preview)) h = h.nodeParent
        return h != null
      }
    }
    return false
  }

  /** Types text into the text input titled title, as a person would. */
  fun type(title: String, text: String): Boolean {
    val input = nodes().firstOrNull { it.nodeKind == "TextInput" && (it.nodeAttrs["title"] == title || it.nodeText == title) } ?: return false
    (input.nodeAttrs["model"] as noria.ui.components.TextInputModel).type(text)
    return true
  }

  /** Renders until the printed screen stays the same for quietMillis, and returns it. */
  suspend fun settle(quietMillis: Long = 500, timeoutMillis: Long = 30_000): String {
    val end = System.currentTimeMillis() + timeoutMillis
    var last: String? = null
    var since = System.currentTimeMillis()
    while (true) {
      render()
      val p = print()
      val now = System.currentTimeMillis()
      if (p != last) {
        last = p
        since = now
      } else if (now - since >= quietMillis || now > end) {
        return p
      }
      delay(50)
    }
  }

  companion object {
    internal val rendering: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }
  }
}
