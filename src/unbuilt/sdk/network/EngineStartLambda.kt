/*
 * Returns a coroutine block that caches the given result in the shared TrueTimeProvider.
 */
package sdk.network

import kotlinx.coroutines.CoroutineScope

fun engineStartLambda(result: TrueTimeResult): suspend CoroutineScope.() -> Unit = {
    TrueTimeProvider.instance.cacheResult(result)
}
