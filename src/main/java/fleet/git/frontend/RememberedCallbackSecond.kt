/*
 * Same behaviour as RememberedCallback: calls onRemembered on the value, then logs and swallows
 * any throwable, including a failed RememberObserver cast.
 */
package fleet.git.frontend

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class RememberedCallbackSecond(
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
