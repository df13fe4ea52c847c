/*
 * Traces the route to a host by running the system ping once per TTL, from 1 up to 30, and reading
 * its output. performSinglePing starts a ping process with the given hop limit and folds its
 * output lines through parsePingLine into one address and one round-trip time. executeTraceroute
 * turns each result into a TracerouteHop and reports it through the optional callback. It stops
 * once isDestinationReached matches the reply address to the target. The class keeps no state
 * between calls.
 */
package sdk.network.data.remote.network

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sdk.data.model.network.TraceRouteResult
import sdk.data.model.test.TracerouteHop
import sdk.network.PingResult2

class TracerouteEngine {

    companion object {
        private const val TAG = "TracerouteEngine"
        /**
         * When no reply ever matches the target, the trace yields exactly 30 hops.
         */
        private const val MAX_HOPS = 30
        private const val PROBES_PER_HOP = 2
        private const val DEFAULT_TIMEOUT_SECONDS = 1

        /**
         * Matches "from" in any letter case, so it covers both echo replies and "From … Time to
         * live exceeded" lines. The character class also takes a trailing colon, which
         * parsePingLine strips.
         */
        private val IP_PATTERN = Pattern.compile("(?i)from\\s+([0-9a-f:.]+)")
        private val TIME_PATTERN = Pattern.compile("time=([0-9.]+)")
    }

    /**
     * Returns null and -1.0 when ping prints no matching line, as on a timeout, and the same
     * values when starting or reading the process throws.
     */
    fun performSinglePing(target: String, ttl: Int, timeout: Int, isIpv6: Boolean): PingResult2 {
        var process: Process? = null
        return try {
            val pingCommand = if (isIpv6) "ping6" else "ping"
            // ping and ping6 take the hop limit under different flags. -W is the reply wait in
            // seconds, and -n keeps reply addresses numeric, as IP_PATTERN reads them.
            val ttlFlag = if (isIpv6) "-h" else "-t"

            val command = listOf(
                pingCommand,
                "-n",
                "-c", "1",
                ttlFlag, ttl.toString(),
                "-W", timeout.toString(),
                target
            )

            // Merging stderr into stdout means anything ping prints as an error also passes
            // through parsePingLine.
            process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()

            var extractedIp: String? = null
            var extractedTime = -1.0

            // Later lines win: the last address and the last non-negative time seen are kept.
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                reader.lineSequence().forEach { line ->
                    val result = parsePingLine(line)
                    if (result.ip != null) extractedIp = result.ip
                    if (result.avgRtt >= 0) extractedTime = result.avgRtt
                }
            }

            // Output is read to the end of the stream before waiting, so the wait only covers the
            // process exit.
            process.waitFor()
            PingResult2(extractedIp, extractedTime)

        } catch (e: Exception) {
            // Restores the interrupt flag that a thrown InterruptedException clears, so callers
            // can still see the interruption.
            if (e is InterruptedException) {
                Thread.currentThread().interrupt()
            }
            PingResult2(null, -1.0)
        } finally {
            // Runs after both normal and failed runs, so the process is ended even when reading
            // throws.
            process?.destroy()
        }
    }

    suspend fun executeTraceroute(
        host: String,
        timeoutSeconds: Int = DEFAULT_TIMEOUT_SECONDS,
        probes: Int = PROBES_PER_HOP,
        onHopCallback: ((TracerouteHop) -> Unit)? = null
    ): TraceRouteResult {
        // Runs on the IO dispatcher because each ping blocks its thread until the process exits.
        return withContext(Dispatchers.IO) {
            val hops = mutableListOf<TracerouteHop>()

            try {
                // Each silent hop waits up to timeoutSeconds, so a trace with no replies lasts
                // roughly 30 times that.
                for (ttl in 1..MAX_HOPS) {
                    // Always probes over IPv4, whatever address family the host has.
                    val pingResult = performSinglePing(
                        target = host,
                        ttl = ttl,
                        timeout = timeoutSeconds,
                        isIpv6 = false
                    )

                    // Cases are tried in order: the destination first, then any hop that gave an
                    // address or a time, and otherwise a timeout hop with a null host and -1.0.
                    when {
                        // yadi yhi IP se response mila jo destination host ka hai ipv4
                        (isDestinationReached(target = host, currentIp = pingResult.ip.orEmpty())) -> {
                            // Only this hop is flagged final, and the loop then stops, so hops
                            // runs from TTL 1 to n with just the last one marked.
                            val hop = TracerouteHop(
                                hopNumber = ttl,
                                host = pingResult.ip,
                                avgRtt = pingResult.avgRtt
                            ).apply {
                                finalHop = true
                            }

                            hops.add(hop)
                            onHopCallback?.invoke(hop)
                            break
                        }

                        // Intermediate hop answered, with a time or (time exceeded) its address alone
                        pingResult.avgRtt >= 0 || pingResult.ip != null -> {
                            // A hop that replied with time exceeded carries its address with
                            // avgRtt -1.0, while a hop with a time but no parsed address keeps a
                            // null host.
                            val hop = TracerouteHop(
                                hopNumber = ttl,
                                host = pingResult.ip,
                                avgRtt = pingResult.avgRtt
                            )

                            hops.add(hop)
                            onHopCallback?.invoke(hop)
                        }

                        // Timeout case
                        else -> {
                            val hop = TracerouteHop(
                                hopNumber = ttl,
                                host = null,
                                avgRtt = -1.0
                            )
                            hops.add(hop)
                            onHopCallback?.invoke(hop)
                        }
                    }
                }

                // Hops are in TTL order, one for each TTL probed.
                TraceRouteResult(targetHost = host, tracerouteHops = hops)

            } catch (e: Exception) {
                // Any exception drops the hops gathered so far, although the callback has already
                // received them.
                TraceRouteResult(
                    targetHost = host,
                    tracerouteHops = emptyList()
                )
            }
        }
    }

    /**
     * Compares resolved addresses, so a hostname target matches a reply coming from its resolved
     * address. If resolving either value throws, a case-insensitive string comparison decides
     * instead.
     */
    internal fun isDestinationReached(target: String, currentIp: String): Boolean {
        return try {
            InetAddress.getByName(target) == InetAddress.getByName(currentIp)
        } catch (e: Exception) {
            target.equals(currentIp, ignoreCase = true)
        }
    }

    internal fun parsePingLine(line: String): PingResult2 {
        val ipMatcher = IP_PATTERN.matcher(line)
        val ip = if (ipMatcher.find()) ipMatcher.group(1)?.removeSuffix(":") else null

        val timeMatcher = TIME_PATTERN.matcher(line)
        val time = if (timeMatcher.find()) timeMatcher.group(1)?.toDouble() ?: -1.0 else -1.0

        return PingResult2(ip, time)
    }
}
