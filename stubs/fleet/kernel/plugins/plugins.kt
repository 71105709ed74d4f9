// Stand-in for the host's fleet.kernel.plugins package (the scope a plug-in runs in).
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.runChange
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

/**
 * The scope the host gives a plug-in: a SupervisorJob (one failing saga does not stop the others; its
 * error goes to stderr) on a dispatcher that counts the tasks it runs, so the host can wait for quiet.
 */
class PluginScope(val name: String = "plugin") : CoroutineScope {
  private val pending = AtomicInteger()
  private val dispatcher = object : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) {
      pending.incrementAndGet()
      Dispatchers.Default.dispatch(context, Runnable {
        try {
          block.run()
        } finally {
          pending.decrementAndGet()
        }
      })
    }
  }
  val job = SupervisorJob()

  override val coroutineContext: CoroutineContext = job + dispatcher + CoroutineExceptionHandler { _, e ->
    System.err.println("[$name] saga failed: $e")
    e.printStackTrace()
  }

  fun changeAsync(f: ChangeScope.() -> Unit) {
    launch { runChange(f) }
  }

  /**
   * Returns once nothing has run on this scope and the store has not changed for [quietMillis]
   * (work off this scope, such as a git process on Dispatchers.IO, counts only through that quiet time).
   */
  suspend fun awaitIdle(quietMillis: Long = 300) {
    var version = -1L
    var since = System.currentTimeMillis()
    while (true) {
      val now = System.currentTimeMillis()
      if (pending.get() != 0 || Db.version.value != version) {
        version = Db.version.value
        since = now
      } else if (now - since >= quietMillis) return
      delay(10)
    }
  }
}
