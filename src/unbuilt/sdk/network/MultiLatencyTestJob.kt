/*
 * Resolves the host list, pings every host that resolved, and can also trace the route to the
 * first host. All three outcomes are packed into one MultiLatencyTestResult.
 */
package sdk.network

import sdk.data.model.test.MultiLatencyTestResult

internal class MultiLatencyTestJob(
    private val hosts: List<String>,
    private val probes: MultiLatencyTestEngine,
    private val tracerouteEnabled: Boolean
) {
    suspend fun run(): MultiLatencyTestResult {
        val (unresolved, resolved) = HostResolver.resolveHosts(hosts)
        val pingResults = probes.pingClient.pingAllResolved(resolved)
        // Null means traceroute was off or there were no hosts. An empty list means it ran and
        // threw.
        val tracerouteResult = if (tracerouteEnabled && hosts.isNotEmpty()) {
            try {
                listOf(probes.tracerouteEngine.executeTraceroute(hosts.first()))
            } catch (e: Exception) {
                e.message
                emptyList()
            }
        } else {
            null
        }

        return MultiLatencyTestResult(
            unresolvedHosts = unresolved,
            pingResults = pingResults,
            tracerouteResults = tracerouteResult
        )
    }
}
