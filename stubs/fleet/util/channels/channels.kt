// Stand-in for the host's fleet.util.channels package (channel helpers).
package fleet.util.channels

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/** The two ends of one unlimited channel, so that trySend never fails or suspends. */
fun <T> channels(): Pair<SendChannel<T>, ReceiveChannel<T>> = Channel<T>(Channel.UNLIMITED).let { it to it }
