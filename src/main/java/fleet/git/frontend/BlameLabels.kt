package fleet.git.frontend

import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import fleet.compose.theme.density
import noria.NoriaContext
import noria.windowManagement.api.LocalWindowManager

/** The author labels of the chunks, measured once per distinct name. */
internal fun NoriaContext.blameNamesCache(textStyle: TextStyle, chunks: List<BlameChunk>?): Map<String, TextLayoutResult> =
  shapeBlameLabels(textStyle, chunks, BlameChunk::shortName, getCurrent(LocalFontFamilyResolver), density, getCurrent(LocalWindowManager))

/** The date labels of the chunks, measured once per distinct date. */
internal fun NoriaContext.blameDatesCache(textStyle: TextStyle, chunks: List<BlameChunk>?): Map<String, TextLayoutResult> =
  shapeBlameLabels(textStyle, chunks, BlameChunk::shortTimestamp, getCurrent(LocalFontFamilyResolver), density, getCurrent(LocalWindowManager))
