/*
 * Pairs a host string with the IP address string it resolved to.
 */
package sdk.network

data class HostIP(
    val address: String,
    val ipAddress: String,
)
