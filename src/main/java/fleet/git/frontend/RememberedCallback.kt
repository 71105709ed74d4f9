/*
 * Calls onRemembered on the wrapped value. Any throwable, including the failed cast when the value
 * isn't a RememberObserver, is logged and not rethrown.
 */
package fleet.git.frontend

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class RememberedCallback(
    private val value: Any,

    ) : () -> Unit {
    
    override fun invoke() {
        try {
            (value as RememberObserver).onRemembered()
        } catch (err: Throwable) {
            RuntimeLogger.logger.error(err, "Failed to call onRemembered on $value")
        }
    }
}
