/*
 * Tries each server in list order and each of its addresses in turn, returning the first SNTP
 * success and throwing once every candidate has failed or the list is empty.
 */
package sdk.network

import java.net.InetAddress
import java.util.concurrent.CancellationException

class NtpFirstSuccessQuery(private val servers: List<String>) {

    fun query(): SNTPResult {
        for (host in servers) {

            val addresses = try {
                InetAddress.getAllByName(host)
            } catch (cause: CancellationException) {
                throw cause
            } catch (e: Exception) {
                continue
            }

            for (addr in addresses) {
                try {
                    return querySntp(addr, host)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (e: Exception) {
                    continue
                }
            }
        }

        throw RuntimeException("NTP failed: all servers/addresses tried, no success")
    }
}
