// Stand-in for the host's fleet.frontend.fsd package (the file system dialog).
package fleet.frontend.fsd

import fleet.api.FileAddress
import fleet.frontend.Host
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.layout.WindowEntity

/** The folder the next folder dialog picks; null: the person makes no choice. */
@Volatile var folderDialogChoice: FileAddress? = null

/**
 * Shows the folder dialog in [window], starting at [current]; a choice is passed to [onSelect] with the
 * window, and the dialog stays open while it answers KEEP_OPEN.
 */
fun showSelectFolderDialog(
  window: WindowEntity,
  hostId: String,
  current: FileAddress?,
  onSelect: (FileAddress, WindowEntity) -> ConfirmDialogCommand,
) {
  Host.shown += "Select Folder dialog on $hostId at ${current?.path ?: "(none)"}"
  val choice = folderDialogChoice ?: return
  if (onSelect(choice, window) == ConfirmDialogCommand.CLOSE) Host.shown += "Select Folder dialog closed: ${choice.path}"
}
