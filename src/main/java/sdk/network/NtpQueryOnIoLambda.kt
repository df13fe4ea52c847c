/*
 * Moves the blocking first-success NTP query onto the IO dispatcher so that callers suspend.
 */
package sdk.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NtpQueryOnIoLambda(private val servers: List<String>) {

    suspend fun run(): SNTPResult =
        withContext(Dispatchers.IO) {
            NtpFirstSuccessQuery(servers).query()
        }
}
