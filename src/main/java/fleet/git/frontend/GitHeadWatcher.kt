/*
 * A file-private holder for a logger tied to GitHeadWatcher's class.
 */
package fleet.git.frontend

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

private object GitHeadWatcher {
  val logger: KLogger = KLoggers.logger(GitHeadWatcher::class)
}
