package sdk.network

import java.util.ArrayList

import sdk.data.model.network.DnsResult
import sdk.network.data.remote.doh.IpVersion
import sdk.network.data.remote.network.HiveApiClient

// Resolves every host that is not already an IP literal to its first IPv4 address,
// falling back to the host itself when the lookup fails.
fun resolveHosts(hosts: List<String>): HostResolution {
    val dnsResults = ArrayList<DnsResult>()
    val address = ArrayList<HostIP>(hosts.size)

    for (host in hosts) {
        // Anything containing a colon counts as an IPv6 literal and is never looked up.
        val isIp = host.matches(Regex("^(\\d{1,3}\\.){3}\\d{1,3}$")) ||
            host.contains(":")

        val resolvedIp = if (!isIp) {
            val dnsResult =
                HiveApiClient.dnsClient.resolve(host, IpVersion.V4)
            // Only lookups actually made are recorded, so dnsResults can be shorter than hosts.
            dnsResults += dnsResult

            if (dnsResult.success && dnsResult.ips.isNotEmpty())
                dnsResult.ips.first()
            else
                host
        } else host

        address += HostIP(host, resolvedIp)
    }

    return HostResolution(address, dnsResults)
}
