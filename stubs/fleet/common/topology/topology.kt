// Stand-in for the host's fleet.common.topology package (the file systems of the hosts).
package fleet.common.topology

/** The file system of one host; the host registers it, the plug-in looks it up by [hostId]. */
class Filesystem(val hostId: String) {
  companion object {
    private val registered = java.util.concurrent.ConcurrentHashMap<String, Filesystem>()

    fun register(fs: Filesystem) {
      registered[fs.hostId] = fs
    }

    fun lookup(hostId: String): Filesystem? = registered[hostId]
  }
}
