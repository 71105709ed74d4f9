/*
 * Builds a gutter extender that shows git blame beside an editor, or yields null when the editor
 * data maps to no editor entity. It reads the document's blame chunks, memoizes their names and
 * dates rendered in the default text style, and sizes the gutter from their widths. The hover
 * state is stored in the extender's open map under HoveredStatusLine and also passed to
 * BlameGutter, so both share one state object. Rendering for each visible range receives these
 * precomputed values.
 */
package fleet.git.frontend

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.text.LocalFontRasterizationSettings
import fleet.compose.foundation.text.LocalFontResources
import fleet.compose.theme.components.composeStyle
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.theme
import fleet.diff.frontend.HoveredStatusLine
import fleet.frontend.ui.editor.GutterExtender
import fleet.frontend.ui.editor.GutterExtenderProvider
import fleet.util.openmap.Key
import fleet.util.openmap.MutableBoundedOpenMap
import kotlinx.collections.immutable.persistentHashMapOf
import noria.memo
import noria.remember

internal val GitBlameGutterExtenderProviderImpl =
  GutterExtenderProvider { editorDataState ->
    (memo {
      // Null editor data or a failed lookup makes the whole provider yield null.
      editorDataState.value?.run(EditorEntityLookup::lookup)
    }?.let { editorEntityNonNull ->
      val isLineStatusesEnabled = memo {
        fleet.frontend.vcs.isLineStatusesEnabled(editorEntityNonNull.document.eid, editorEntityNonNull.id)
      }
      // Remembered across recompositions; holds the hovered line number, or null when none is
      // hovered.
      val hoveredStateLineNumberState = remember { mutableStateOf<Long?>(null) }
      val blame = GitBlameEntity.of(editorEntityNonNull.document)
      val textStyle: TextStyle = composeStyle(
        key = TextStyleKeys.default,
        theme = theme,
        fontResources = getCurrent(LocalFontResources),
        fontRasterizationSettings = getCurrent(LocalFontRasterizationSettings)
      )
      // Null when the document has no blame.
      val chunks: List<BlameChunk>? = blame?.blame?.asIterable()?.map { it.data }
      val names = memo { blameNamesCache(textStyle = textStyle, chunks = chunks) }
      val dates = memo { blameDatesCache(textStyle = textStyle, chunks = chunks) }
      // calculate blame width
      val (dateWidth, nameWidth) = blameWidth(dates = dates, names = names)
      val hasBlame = memo { blame?.blame != null && editorDataState.value != null }
      // Example: a 40dp date column plus an 80dp name column gives a 120dp gutter; without blame
      // or editor data it is 0dp.
      val gutterWidth = if (hasBlame) dateWidth + nameWidth else 0.dp
      val docVsHeadDiff: GitDocumentDiff? = memo { GitDocumentDiff.of(editorEntityNonNull) }
      // Seeds an empty open map with the hover state under HoveredStatusLine, then freezes it.
      GutterExtender(
        gutterWidth,
        MutableBoundedOpenMap.from(persistentHashMapOf<Key<*>, Any?>())
          .apply { set(HoveredStatusLine, hoveredStateLineNumberState) }
          .persistent()
      ) { visibleRange, layout ->
        BlameGutter(
          editorDataState = editorDataState,
          docVsHeadDiff = docVsHeadDiff,
          blame = blame,
          isLineStatusesEnabled = isLineStatusesEnabled,
          hoveredStateLineNumberState = hoveredStateLineNumberState,
          editorEntity = editorEntityNonNull,
          hasBlame = hasBlame,
          gutterWidth = gutterWidth,
          dateWidth = dateWidth,
          dates = dates,
          names = names,
          visibleRange = visibleRange,
          layout = layout
        )
      }
    })
  }
