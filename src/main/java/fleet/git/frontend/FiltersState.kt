package fleet.git.frontend

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.common.topology.Filesystem
import fleet.compose.theme.components.GhostButton
import fleet.compose.theme.components.UiText
import fleet.frontend.icons.IconKeys
import fleet.git.protocol.VcsUser
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.StateCell
import noria.model.components.TextInputData
import noria.readNonReactive
import noria.state
import noria.ui.components.TextInput
import noria.ui.components.TextInputModel
import noria.ui.components.TextInputStyle
import noria.ui.components.createTextInputData
import noria.ui.components.list.ListItemOpts
import java.nio.file.Files
import java.nio.file.Path

/** The history filters as edited in the view: the search text, the typed path, the picked author and branch. */
class FiltersState(
  val textFilter: StateCell<TextInputData>,
  val pathFilter: StateCell<TextInputData>,
  val authorFilter: StateCell<GitAuthorFilter?>,
  val branchesFilter: StateCell<GitBranchEntity?>,
)

internal fun emptyPathFilter(): TextInputData = createTextInputData("")

internal fun emptyAuthorFilter(): GitAuthorFilter? = null

internal fun emptyBranchFilter(): GitBranchEntity? = null

internal fun textFilterHandler(pluginScope: PluginScope, list: GitCommitListEntity, filtersState: FiltersState) {
  pluginScope.changeAsync { applyFilters(list, filtersState) }
}

private fun PluginScope.applyFilter(list: GitCommitListEntity, filtersState: FiltersState, write: ChangeScope.() -> Unit) {
  changeAsync { applyFilters(list, filtersState) { write() } }
}

/** A filter: a button with its name and current value that opens or closes its popup below it. */
@Composable
private fun NoriaContext.filterButton(name: String, value: String, popup: NoriaContext.() -> Unit) {
  val open = state { false }
  Column(Modifier, Arrangement.Top, Alignment.Start, true) {
    GhostButton(
      icon = if (open.read()) IconKeys.chevronDown else IconKeys.chevronRight,
      text = "$name: $value",
      modifier = Modifier.height(FilterHeight),
      onClick = { open.update { !it } },
    )
    if (open.read()) {
      popup()
    }
  }
}

@Composable
internal fun NoriaContext.pathFilterButton(list: GitCommitListEntity, pluginScope: PluginScope, filtersState: FiltersState) {
  val value = when (val filter = list.pathFilter) {
    GitPathFilter.All -> "All"
    is GitPathFilter.Path -> relativePath(list.repository, filter.path)
  }
  filterButton("Path", value) { pathFilterPopup(pluginScope, list, filtersState) }
}

@Composable
internal fun NoriaContext.authorFilterButton(list: GitCommitListEntity, pluginScope: PluginScope, filtersState: FiltersState) {
  filterButton("Author", list.authorFilter.authorFilterLabel()) { authorFilterPopup(pluginScope, list, filtersState) }
}

@Composable
internal fun NoriaContext.branchFilterButton(list: GitCommitListEntity, pluginScope: PluginScope, filtersState: FiltersState) {
  filterButton("Branch", list.refOrHead().presentable()) { branchFilterPopup(pluginScope, list, filtersState) }
}

/** The filters side by side, each at its own width, 4dp apart. */
internal fun MeasureScope.filtersMeasure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
  val gap = 4.dp.value.toInt()
  val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
  val width = placeables.sumOf { it.width } + gap * (placeables.size - 1).coerceAtLeast(0)
  return layout(width.coerceIn(constraints.minWidth, constraints.maxWidth), placeables.maxOfOrNull { it.height } ?: 0) {
    var x = 0
    placeables.forEach {
      it.place(x, 0)
      x += it.width + gap
    }
  }
}

/** The recent paths start with the list's own path filter, if it has one. */
internal fun initialRecentPaths(list: GitCommitListEntity): List<FileAddress> =
  listOfNotNull((list.pathFilter as? GitPathFilter.Path)?.path)

/**
 * Applies the typed path (absolute, or relative to the worktree; empty for all): a path outside the worktree only
 * switches the input to the error style, a path inside it becomes the filter and the first recent path.
 */
internal fun pathFilterHandler(
  pluginScope: PluginScope,
  repoAddress: FileAddress,
  fsService: Filesystem,
  errorState: StateCell<Boolean>,
  list: GitCommitListEntity,
  filtersState: FiltersState,
  recentPaths: List<FileAddress>,
  recentPathsState: StateCell<List<FileAddress>>,
) {
  val text = filtersState.pathFilter.readNonReactive().content.trim()
  if (text.isEmpty()) {
    errorState.update { false }
    pluginScope.applyFilter(list, filtersState) { list[GitCommitListEntity.pathFilterAttr] = GitPathFilter.All }
    return
  }
  val root = Path.of(repoAddress.path).normalize()
  val address = locationFileAddress(fsService, root.resolve(text).toString()).getOrNull()
    ?.takeIf { Path.of(it.path).startsWith(root) }
  errorState.update { address == null }
  if (address == null) return
  // a path is remembered once it names a file or folder, not while it is being typed
  if (Files.exists(Path.of(address.path))) {
    recentPathsState.update { listOf(address) + (recentPaths - address) }
  }
  pluginScope.applyFilter(list, filtersState) { list[GitCommitListEntity.pathFilterAttr] = GitPathFilter.Path(address) }
}

internal fun listModelDefault(): String = ""

/** Picking a recent path filters by it. */
internal fun pathListSelectHandler(pluginScope: PluginScope, list: GitCommitListEntity, index: Int, item: FileAddress) {
  pluginScope.changeAsync {
    list[GitCommitListEntity.pathFilterAttr] = GitPathFilter.Path(item)
  }
}

/** Shows the recent path at [index] relative to the worktree; the path is the item's value. */
@Composable
internal fun NoriaContext.pathListItemHandler(recentPaths: List<FileAddress>, repoAddress: FileAddress, index: Int, item: ListItemOpts): FileAddress {
  val path = recentPaths[index]
  UiText(relativePath(repoAddress, path))
  return path
}

internal fun filterPopupStyleModifier(): Modifier = Modifier.widthIn(min = 200.dp, max = 400.dp)

/** The recent paths list is driven from the path input, which keeps the focus. */
internal fun FocusProperties.focusPropertiesDefault() {
  canFocus = false
}

@Composable
internal fun NoriaContext.pathListContent(textInputModel: TextInputModel, textInputStyle: TextInputStyle) {
  TextInput(model = textInputModel, style = textInputStyle, title = "Path")
}

/** Authors seen in the loaded log, the repository's own user left out (it is Me), by name. */
internal fun fetchedAuthorsFor(list: GitCommitListEntity, currentUser: VcsUser?): List<GitAuthorFilter> =
  list.repository.authors
    .filter { it != currentUser }
    .sortedBy { it.name }
    .map { GitAuthorFilter.Author(it) }

/** A titled list of choices; the selected one is marked, a click picks one. */
@Composable
internal fun <T> NoriaContext.filteringList(
  selector: StateCell<T?>,
  defaultValues: List<T>,
  title: String,
  labelProvider: (T) -> String,
  onSelect: (T) -> Unit,
) {
  UiText(title)
  val selected = selector.read()
  defaultValues.forEach { value ->
    Row(Modifier.clickable({ onSelect(value) }), verticalAlignment = Alignment.CenterVertically) {
      if (value == selected) {
        UiText("✓")
      }
      UiText(labelProvider(value))
    }
  }
}

internal fun GitAuthorFilter.authorFilterLabel(): String = when (this) {
  GitAuthorFilter.All -> "All"
  is GitAuthorFilter.Me -> "Me"
  is GitAuthorFilter.Author -> "$name <$email>"
}

/** Picking the author that is already the filter goes back to the first default, All. */
internal fun authorFilterSelect(
  newFilter: GitAuthorFilter,
  pluginScope: PluginScope,
  defaults: List<GitAuthorFilter>,
  list: GitCommitListEntity,
  filtersState: FiltersState,
) {
  val filter = if (newFilter == list.authorFilter) defaults.first() else newFilter
  filtersState.authorFilter.update { filter }
  pluginScope.applyFilter(list, filtersState) { list[GitCommitListEntity.authorFilterAttr] = filter }
}

internal fun GitBranchEntity.branchLabel(repo: RepositoryEntity): String =
  if (repo.head == this) "$name (HEAD)" else name

/** Picking a branch shows its log; picking HEAD's branch, or the picked one again, follows HEAD. */
internal fun branchSelect(
  newFilter: GitBranchEntity,
  pluginScope: PluginScope,
  list: GitCommitListEntity,
  repo: RepositoryEntity,
  filtersState: FiltersState,
) {
  val ref = newFilter.takeIf { it != list.ref && it != repo.head }
  filtersState.branchesFilter.update { ref }
  pluginScope.applyFilter(list, filtersState) { list[GitCommitListEntity.refAttr] = ref }
}

/** Shown with more than one repository: picking one shows its log in this list. */
@Composable
internal fun NoriaContext.repositoryFilterRow(pluginScope: PluginScope, list: GitCommitListEntity, filters: GitHistoryTabFiltersStateEntity) {
  UiText("Repository:")
  repositories().forEach { repo ->
    val name = Path.of(repo.worktree.path).fileName?.toString() ?: repo.worktree.path
    Row(Modifier.clickable({
      pluginScope.changeAsync {
        filters[GitHistoryTabFiltersStateEntity.SelectedRepositoryAttr] = repo.worktree
        list[GitCommitListEntity.repositoryAttr] = repo
        list[GitCommitListEntity.refAttr] = null
        list[GitCommitListEntity.pathFilterAttr] = GitPathFilter.All
      }
    }), verticalAlignment = Alignment.CenterVertically) {
      if (repo == list.repository) {
        UiText("✓")
      }
      UiText(name)
    }
  }
}
