// Stand-in for the host's fleet.kernel package (changes to the entity store, sagas).
package fleet.kernel

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.runChange
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.serializer

/** Runs [f] as one change of the store. */
suspend fun <T> change(f: ChangeScope.() -> T): T = runChange(f)

/** Launches [body] on the plug-in's scope; [keys] only name what it works on. */
fun PluginScope.saga(vararg keys: Any?, name: String? = null, body: suspend CoroutineScope.() -> Unit): Job =
  launch(CoroutineName(name ?: "saga"), block = body)

suspend fun <T> withEntities(vararg e: Entity, body: suspend CoroutineScope.() -> T): T = coroutineScope(body)

/** Suspends until [f] gives a value: it is asked again after each change of the store, and every 50 ms. */
suspend fun <T : Any> waitForNotNull(f: () -> T?): T {
  while (true) {
    val version = Db.version.value
    f()?.let { return it }
    withTimeoutOrNull(50) { Db.version.first { it != version } }
  }
}

/** Entities kept across sessions carry the key of the storage that keeps them. */
object Durable : Attributes<Entity>() {
  val storageKeyAttr = requiredValue("durable.storageKey", String.serializer())
}
