package sdk.network

import java.net.InetAddress
import sdk.data.model.network.NetworkInfo
import sdk.network.data.remote.model.PrivacyConfig

/**
 * Utility for masking sensitive parts of an IP address based on [PrivacyConfig].
 */
object IpMasker {

    /**
     * Returns a copy of [info] with the IP address masked according to [privacyConfig].
     * If the address is invalid or IP masking is not needed, [info] is returned unchanged.
     */
    fun maskIpAddress(info: NetworkInfo, privacyConfig: PrivacyConfig): NetworkInfo {
        if (info.ipAddress.isBlank()) return info

        return try {
            val bytes = InetAddress.getByName(info.ipAddress).address
            // A 4-byte address is IPv4; otherwise it is the 16-byte IPv6 form.
            val maskBits = if (bytes.size == 4) {
                privacyConfig.ipv4MaskBits
            } else {
                privacyConfig.ipv6MaskBits
            }
            if (maskBits >= bytes.size * 8) {
                // All bits are kept; nothing to mask
                info
            } else {
                val masked = ByteArray(bytes.size)
                for (i in bytes.indices) {
                    val bitsToKeep = (maskBits - i * 8).coerceIn(0, 8)
                    masked[i] = if (bitsToKeep == 8) {
                        bytes[i]
                    } else if (bitsToKeep > 0) {
                        // With bitsToKeep 4, 0xFF shl 4 gives 0xF0, keeping the high nibble.
                        val mask = 0xFF shl (8 - bitsToKeep)
                        (bytes[i].toInt() and mask).toByte()
                    } else {
                        0
                    }
                }
                val maskedAddress = InetAddress.getByAddress(masked).hostAddress ?: info.ipAddress
                info.copy(ipAddress = maskedAddress)
            }
        } catch (e: Exception) {
            // On a parse failure the original info is returned.
            info
        }
    }
}
