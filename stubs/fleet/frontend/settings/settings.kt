// Stand-in for the host's fleet.frontend.settings package (frontend settings and their queries).
package fleet.frontend.settings

import java.util.concurrent.ConcurrentHashMap

class SettingKey<T>(val name: String, val default: T) {
  override fun toString(): String = name
}

/** Values set for this host; a key not set here has its default. */
val frontendSettings = ConcurrentHashMap<SettingKey<*>, Any>()

@Suppress("UNCHECKED_CAST")
fun <T> queryFrontendSettings(key: SettingKey<T>): T = (frontendSettings[key] ?: key.default) as T
