/*
 * Renders a folder button that fills the location text input from a folder dialog and records
 * whether the pick is usable. On click, a saga seeds the dialog with the parsed current text and
 * writes the chosen path into locationState. It then stores the error message from
 * validateFileAddress, or null, in locationFailureState.
 */
package fleet.git.frontend

import androidx.compose.ui.Modifier
import fleet.api.FileAddress
import fleet.common.topology.Filesystem
import fleet.compose.theme.components.GhostButton
import fleet.compose.theme.components.modifiers.tooltip
import fleet.frontend.fsd.showSelectFolderDialog
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.layout.WindowEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.NoriaContext
import noria.StateCell
import noria.model.components.TextInputData
import noria.readNonReactive
import noria.ui.components.createTextInputData
import java.nio.file.Files
import java.nio.file.Path

private fun NoriaContext.SelectFolderButton(
  pluginScope: PluginScope,
  fs: Filesystem,
  locationState: StateCell<TextInputData>,
  window: WindowEntity,
  locationFailureState: StateCell<String?>,
) {
  GhostButton(
    icon = IconKeys.folder,
    modifier = Modifier.tooltip("Select Folder"),
    onClick = {
      pluginScope.saga {
        // The read is non-reactive, so the click handler subscribes to nothing; blank, relative or
        // unparsable text yields null as the dialog's current location.
        val currentLocation = locationFileAddress(fs, locationState.readNonReactive().content).getOrNull()

        showSelectFolderDialog(
          window,
          fs.hostId,
          currentLocation
        ) { fileAddress, _ ->
          locationState.update { _ -> addressLocationUpdate(fileAddress) }

          // Validation runs after the text is replaced, so an unusable pick still appears in the
          // input next to its error.
          val locationResult = runCatching { validateFileAddress(fs, fileAddress) }
          locationFailureState.update { _ -> locationResult.exceptionOrNull()?.message }

          ConfirmDialogCommand.CLOSE
        }
      }
    }
  )
}

/** The typed location as an address on [fs]'s host: an absolute path, normalized. */
internal fun locationFileAddress(fs: Filesystem, text: String): Result<FileAddress> = runCatching {
  val path = Path.of(text.trim())
  // Blank text is rejected explicitly. For example, "  /home/x/../y " trims, passes and becomes
  // /home/y after normalize.
  require(text.isNotBlank() && path.isAbsolute) { "Location must be an absolute path" }
  FileAddress(fs.hostId, path.normalize().toString())
}

/** Throws, with the message to show, unless [address] is an existing folder on [fs]'s host. */
internal fun validateFileAddress(fs: Filesystem, address: FileAddress) {
  require(address.hostId == fs.hostId) { "${address.path} is on another host" }
  // Files.isDirectory returns false for missing paths and follows links, so both cases end up with
  // this message.
  require(Files.isDirectory(Path.of(address.path))) { "${address.path} is not an existing folder" }
}

internal fun addressLocationUpdate(address: FileAddress): TextInputData = createTextInputData(address.path)
