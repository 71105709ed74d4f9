package fleet.git.frontend

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Private, so only this file logs through it, under GitLog's class name.
 */
private object GitLog {
  val logger: KLogger = KLoggers.logger(GitLog::class)
}
