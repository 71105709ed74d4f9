// Stand-in for the host's fleet.frontend.vcs package (the host's VCS settings).
package fleet.frontend.vcs

import com.jetbrains.rhizomedb.EID
import fleet.frontend.settings.SettingKey
import fleet.frontend.settings.queryFrontendSettings

object VcsSettingsKeys {
  val showLineStatuses = SettingKey("showLineStatuses", true)
}

/** Whether the host shows line statuses (change markers) in editors. */
fun isLineStatusesEnabled(document: EID, editorId: String): Boolean = queryFrontendSettings(VcsSettingsKeys.showLineStatuses)
