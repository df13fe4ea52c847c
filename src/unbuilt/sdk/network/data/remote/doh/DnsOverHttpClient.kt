/*
 * Resolves a host name to IPv4 or IPv6 addresses by posting a hand-built binary DNS query over
 * HTTPS to a fixed resolver and decoding the binary reply. resolve maps the requested version to a
 * record type and passes it to performQuery. performQuery opens the connection and times the
 * connect and response phases. It calls constructDnsQuery to build the request body, and
 * parseDnsResponse, helped by skipName, to pull addresses out of the reply. The only shared state
 * is the random source for query IDs, and any exception becomes an unsuccessful DnsResult instead
 * of being thrown.
 */
package sdk.network.data.remote.doh

import android.os.SystemClock
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random
import javax.net.ssl.HttpsURLConnection
import sdk.network.TimedSslSocketFactory

class DnsOverHttpClient {
    
    /**
     * Supplies the 16-bit query ID for every request built by this instance.
     */
    private val random = Random()
    
    fun resolve(host: String, version: IpVersion): sdk.data.model.network.DnsResult {
        // The when is used as an expression, so it must cover every IpVersion value; a new version
        // needs a record type here.
        val type = when (version) {
            IpVersion.V4 -> 1  // A record
            IpVersion.V6 -> 28 // AAAA record
        }
        
        return performQuery(host, type)
    }
    
    private fun performQuery(host: String, type: Int): sdk.data.model.network.DnsResult {
        // This start mark is used only for the total of a non-200 reply; the success path sums its
        // phase times instead.
        val startTotal = SystemClock.elapsedRealtimeNanos()
        var connection: HttpURLConnection? = null
        
        try {
            val url = URL("https://8.8.8.8/dns-query")
            connection = url.openConnection() as HttpURLConnection
            
            val delegateFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
            // Wrapping the default factory lets the TLS handshake duration be read back afterwards
            // through lastHandshakeMillis; it only takes effect when the connection is HTTPS.
            val timedSocketFactory = TimedSslSocketFactory(delegateFactory)
            
            if (connection is HttpsURLConnection) {
                connection.setSSLSocketFactory(timedSocketFactory)
                // The request goes to an IP address, so the certificate is checked against the DoH host name
                connection.setHostnameVerifier { hostname, session ->
                    val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
                    defaultVerifier.verify("dns.google", session)
                }
            }
            
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.doInput = true
            connection.useCaches = false
            // Connect and read may each wait up to 5 seconds; a timeout surfaces as an exception
            // and so ends in the catch branch.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("Host", "dns.google")
            connection.setRequestProperty("Content-Type", "application/dns-message")
            connection.setRequestProperty("Accept", "application/dns-message")
            connection.setRequestProperty("Cache-Control", "no-cache, no-store")
            
            val handshakeStartClockless = SystemClock.elapsedRealtimeNanos()
            // Connecting eagerly, before any body is written, isolates TCP plus TLS setup so it
            // can be timed apart from the request.
            connection.connect()
            val handshakeTotalNanos = SystemClock.elapsedRealtimeNanos() - handshakeStartClockless
            val totalHandshakeMs = handshakeTotalNanos / 1_000_000
            
            val sslMs = timedSocketFactory.lastHandshakeMillis
            // TCP time is the rest of the connect span after TLS: 120 ms total with 80 ms TLS
            // gives 40 ms. A negative rest is clamped to 0, and if the factory reported -1, TCP is
            // -1 too.
            val tcpMs = if (sslMs != -1L) (totalHandshakeMs - sslMs).coerceAtLeast(0L) else -1L
            
            val dnsQuery = constructDnsQuery(host, type)
            
            // use closes the stream after writing, which completes the request body before the
            // response is read.
            connection.outputStream.use { os ->
                os.write(dnsQuery)
            }
            
            val requestStartClockless = SystemClock.elapsedRealtimeNanos()
            // Reading responseCode waits for the server's status line, so requestMs covers that
            // wait and not the body write above.
            val responseCode = connection.responseCode
            val requestEndClockless = SystemClock.elapsedRealtimeNanos()
            val requestMs = (requestEndClockless - requestStartClockless) / 1_000_000
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val responseBytes = connection.inputStream.use { it.readBytes() }
                val ips = parseDnsResponse(responseBytes)
                
                val parseEndClockless = SystemClock.elapsedRealtimeNanos()
                // parseMs starts where the status wait ended, so it includes reading the body as
                // well as decoding it.
                val parseMs = (parseEndClockless - requestEndClockless) / 1_000_000
                
                // On success the total is the sum of the measured phases, not a wall-clock span
                // from startTotal.
                val totalTimeMs = tcpMs + sslMs + requestMs + parseMs
                
                return sdk.data.model.network.DnsResult(
                    success = true,
                    host = host,
                    totalTimeMs = totalTimeMs,
                    tcpTimeMs = tcpMs,
                    sslTimeMs = sslMs,
                    requestTimeMs = requestMs,
                    parseTimeMs = parseMs,
                    ips = ips,
                    responseCode = responseCode
                )
            }
            
            val endTotal = SystemClock.elapsedRealtimeNanos()
            return sdk.data.model.network.DnsResult(
                success = false,
                host = host,
                totalTimeMs = (endTotal - startTotal) / 1_000_000,
                ips = emptyList(),
                responseCode = responseCode
            )
            
        } catch (e: Exception) {
            // Any exception, such as a timeout, yields success false with totalTimeMs -1 and no
            // responseCode.
            return sdk.data.model.network.DnsResult(
                success = false,
                host = host,
                totalTimeMs = -1L,
                ips = emptyList()
            )
        } finally {
            // Runs on every path, including the early returns, so the connection is always
            // released.
            connection?.disconnect()
        }
    }
    
    /**
     * Builds a DNS wire-format query: a 12-byte header declaring one question, then the name as
     * length-prefixed labels, then type and class.
     */
    private fun constructDnsQuery(host: String, type: Int): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream()
        val dos = DataOutputStream(byteArrayOutputStream)
        
        // nextInt(0xFFFF) yields 0 to 0xFFFE, which fits the 16 bits writeShort writes.
        dos.writeShort(random.nextInt(0xFFFF)) // ID
        dos.writeShort(0x0100) // Flags
        dos.writeShort(0x0001) // QDCOUNT
        dos.writeShort(0x0000) // ANCOUNT
        dos.writeShort(0x0000) // NSCOUNT
        dos.writeShort(0x0000) // ARCOUNT
        
        val parts = host.split(".")
        for (part in parts) {
            // Empty labels from a trailing or doubled dot are dropped, so "example.com." encodes
            // the same as "example.com".
            if (part.isEmpty()) continue
            val bytes = part.toByteArray(Charsets.UTF_8)
            // The prefix counts UTF-8 bytes, not characters; "www" becomes 3 followed by its three
            // bytes.
            dos.writeByte(bytes.size)
            dos.write(bytes)
        }
        dos.writeByte(0) // QNAME end
        
        dos.writeShort(type)
        dos.writeShort(0x0001) // QCLASS IN
        
        return byteArrayOutputStream.toByteArray()
    }
    
    /**
     * Walks the reply by absolute offsets into the array; the stream is used only to read the
     * header counts, masked to unsigned 0..65535.
     */
    private fun parseDnsResponse(response: ByteArray): List<String> {
        // A reply shorter than the 12-byte header gives an empty list instead of an error.
        if (response.size < 12) return emptyList()

        val dis = DataInputStream(ByteArrayInputStream(response))

        dis.readShort() // ID
        dis.readShort() // Flags

        val qdCount = dis.readShort().toInt() and 0xFFFF
        val anCount = dis.readShort().toInt() and 0xFFFF
        dis.readShort() // NSCOUNT
        dis.readShort() // ARCOUNT

        var offset = 12

        // Skip Questions
        for (i in 0 until qdCount) {
            offset = skipName(response, offset)
            offset += 4 // QTYPE + QCLASS
        }

        val ips = mutableListOf<String>()

        // Parse Answers
        for (i in 0 until anCount) {
            offset = skipName(response, offset)
            // Each answer needs 10 fixed bytes after its name (type, class, TTL, RDLENGTH); if
            // they do not fit, parsing stops and the addresses found so far are returned.
            if (offset + 10 > response.size) break

            // Infix and and shl evaluate left to right, so this is (byte and 0xFF) shl 8 combined
            // with the next byte, a big-endian unsigned 16-bit value.
            val type = (response[offset].toInt() and 0xFF shl 8) or (response[offset + 1].toInt() and 0xFF)
            offset += 2 // Type
            offset += 2 // Class
            offset += 4 // TTL

            val rdLength = (response[offset].toInt() and 0xFF shl 8) or (response[offset + 1].toInt() and 0xFF)
            offset += 2 // RDLENGTH

            // A record whose data would run past the end is not decoded.
            if (offset + rdLength > response.size) continue

            // Only A records of 4 bytes and AAAA records of 16 bytes yield addresses; other record
            // types are stepped over using rdLength.
            if (type == 1 && rdLength == 4) {
                // IPv4
                val ip = "${response[offset].toInt() and 0xFF}.${response[offset+1].toInt() and 0xFF}.${response[offset+2].toInt() and 0xFF}.${response[offset+3].toInt() and 0xFF}"
                ips.add(ip)
            } else if (type == 28 && rdLength == 16) {
                // IPv6
                val sb = StringBuilder()
                // The eight 16-bit groups are printed in lowercase hex with no leading zeros and
                // no :: shortening, so bytes 0x0D 0xB8 give "db8".
                for (j in 0 until 16 step 2) {
                    if (j > 0) sb.append(":")
                    val word = ((response[offset + j].toInt() and 0xFF) shl 8) or (response[offset + j + 1].toInt() and 0xFF)
                    sb.append(Integer.toHexString(word))
                }
                ips.add(sb.toString())
            }

            offset += rdLength
        }

        return ips
    }
    
    /**
     * Returns the offset just past a name. A zero byte ends the name, and a byte with its top two
     * bits set starts a two-byte compression pointer, which is not followed because only the
     * position matters. Any other byte is a label length, so the label is jumped over. If the data
     * ends first, the position reached is returned, and it may lie past the array end.
     */
    private fun skipName(data: ByteArray, offset: Int): Int {
        var off = offset
        while (off < data.size) {
            val len = data[off].toInt() and 0xFF
            if (len == 0) {
                return off + 1
            }
            if ((len and 0xC0) == 0xC0) {
                return off + 2
            }
            off += (len + 1)
        }
        return off
    }
}
