// Stand-in for the host's fleet.frontend.editor package (editor settings keys).
package fleet.frontend.editor

import fleet.frontend.settings.SettingKey

object EditorSettingsKeys {
  val previewTab = SettingKey("previewTab", true)
}
