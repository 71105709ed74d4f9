// Stand-in for the host's noria.ui.components.list package (list models and views).
package noria.ui.components.list

import androidx.compose.foundation.background
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.ItemCellColors
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentHashSetOf
import noria.ClosureContext
import noria.NoriaContext
import noria.StateCell
import noria.emit
import noria.model.components.TextInputData
import noria.state
import noria.ui.core.FadeOptions
import noria.ui.events.HandlerScope

data class ListState(
  val cursor: Any? = null,
  val selection: PersistentSet<Any> = cursor?.let { persistentHashSetOf(it) } ?: persistentHashSetOf(),
)

class ListItemOpts(val index: Int, val selected: Boolean, val hasSelectionAbove: Boolean, val hasSelectionBelow: Boolean)

class ListItem<T>(val key: Any, val value: T, val content: NoriaContext.(ListItemOpts) -> Unit)

sealed class SpeedSearchOptions {
  object None : SpeedSearchOptions()
  class Custom(val state: StateCell<*>, val stringProvider: StateCell<TextInputData>, val filterItems: Boolean = true) : SpeedSearchOptions()
}

data class ListViewOptions(
  val hoverable: Boolean = true,
  val scrollToSelection: Boolean = true,
  val fileScrollBar: Boolean = false,
  val selectable: Boolean = true,
  val useListContainerPaddings: Boolean = false,
  val canHaveMultipleOpenColumns: Boolean = false,
  val fade: FadeOptions? = null,
  val listItemSpacing: Dp? = null,
  val itemSpacing: Dp? = null,
  val cycleScrolling: Boolean = true,
  val selectFirstOnUpdate: Boolean = false,
  val singleSelection: Boolean = false,
  val speedSearchOptions: SpeedSearchOptions = SpeedSearchOptions.None,
)

val LocalListSpacing = compositionLocalOf { 0.dp }

fun defaultListItemSpacing(): Dp = 2.dp

fun defaultListCellModifier(colors: ItemCellColors, hasSelectionBelow: Boolean = false, hasSelectionAbove: Boolean = false): Modifier =
  colors.background?.let { Modifier.background(it) } ?: Modifier

class ListModel internal constructor(
  val size: Int,
  val state: StateCell<ListState>,
  val options: ListViewOptions,
  internal val keyOf: (Int) -> Any,
  internal val render: NoriaContext.(ListItemOpts) -> Unit,
  internal val onOpen: HandlerScope.(List<Int>) -> Unit,
  internal val onPreview: HandlerScope.(List<Int>) -> Unit,
)

fun NoriaContext.listModel(
  listSize: Int,
  listState: StateCell<ListState>,
  options: ListViewOptions,
  onOpen: HandlerScope.(List<Int>) -> Unit,
  onPreview: HandlerScope.(List<Int>) -> Unit,
  renderItem: NoriaContext.(ListItemOpts) -> Unit,
  itemKey: ((Int) -> Any)? = null,
): ListModel = ListModel(listSize, listState, options, itemKey ?: { it }, renderItem, onOpen, onPreview)

/** Each item is rendered by item(index, opts), which gives the item's value; opening an item calls onSelect with its index and value. */
@Suppress("UNCHECKED_CAST")
fun <T> NoriaContext.listModel(
  listSize: Int,
  options: ListViewOptions,
  onSelect: HandlerScope.(Int, T) -> Unit,
  item: NoriaContext.(Int, ListItemOpts) -> T,
): ListModel {
  val values = HashMap<Int, T>()
  val open: HandlerScope.(List<Int>) -> Unit = { indices -> indices.forEach { onSelect(it, values[it] as T) } }
  return ListModel(listSize, state { ListState() }, options, { it }, { values[it.index] = item(it.index, it) }, open, open)
}

/** Renders the items on screen (Composition.visibleListRows); a click on an item selects it and opens it. */
fun NoriaContext.listView(
  model: ListModel,
  modifier: Modifier = Modifier,
  isRoot: Boolean = false,
  header: (NoriaContext.() -> Unit)? = null,
  listGroup: Boolean = false,
) {
  emit("List", modifier = modifier) {
    header?.let { emit("Header", content = it) }
    val selection = model.state.read().selection
    val keys = (0 until minOf(model.size, composition.visibleListRows)).map(model.keyOf)
    nodeLocals[LocalListSpacing] = model.options.listItemSpacing ?: model.options.itemSpacing ?: 0.dp
    keys.forEachIndexed { i, key ->
      val selected = key in selection
      val opts = ListItemOpts(i, selected, i > 0 && keys[i - 1] in selection, i + 1 < keys.size && keys[i + 1] in selection)
      fun handle(handler: HandlerScope.(List<Int>) -> Unit): () -> Unit = {
        model.state.update { ListState(key, persistentHashSetOf(key)) }
        HandlerScope(composition.actionContext).handler(listOf(i))
      }
      emit(
        "ListItem", attrs = mapOf("selected" to selected.takeIf { it }, "onPreview" to handle(model.onPreview)),
        onClick = handle(model.onOpen),
      ) { model.render(this, opts) }
    }
    if (keys.size < model.size) nodeLines += "${model.size - keys.size} more rows below"
  }
}
