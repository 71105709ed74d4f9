package fleet.git.frontend

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * The plug-in's git failures are logged through it, under GitLog's class name.
 */
internal object GitLog {
  val logger: KLogger = KLoggers.logger(GitLog::class)
}
