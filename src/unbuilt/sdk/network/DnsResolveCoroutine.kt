package sdk.network

import kotlinx.coroutines.CoroutineScope
import sdk.network.data.remote.doh.DnsOverHttpClient
import sdk.network.data.remote.doh.IpVersion

// Coroutine block that resolves the host's IPv4 addresses over DNS-over-HTTPS
internal fun resolveIpv4Block(
    client: DnsOverHttpClient,
    hostname: String?
): suspend CoroutineScope.() -> Any? = {
    client.resolve(hostname!!, IpVersion.V4)
}
