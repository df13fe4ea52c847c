/*
 * Runs one SNTP request and response over UDP port 123 and turns the four timestamps into a clock
 * offset and a round-trip delay. The local send and receive times are one wall-clock reading plus
 * monotonic elapsed time, so a clock change during the exchange does not skew them. A bad mode, an
 * unsynchronized server or an implausible timing raises an exception, and the socket is closed on
 * every path.
 */
package sdk.network

import android.os.SystemClock

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

fun querySntp(address: InetAddress, server: String): SNTPResult {
    val now        = System.currentTimeMillis()
    // Monotonic anchor: t1 and t4 are both the start wall-clock reading plus the nanoseconds
    // elapsed since this point.
    val nanoAnchor = SystemClock.elapsedRealtimeNanos()

    val buf = ByteArray(48)
    buf[0] = 0x23

    val socket = DatagramSocket()
    // Receive throws after five seconds without a reply.
    socket.soTimeout = 5_000

    return try {
        // ── Build & send request ──────────────────────────────
        val t1ElapsedMs = now + (SystemClock.elapsedRealtimeNanos() - nanoAnchor) / 1_000_000
        // Converts Unix milliseconds to NTP seconds since 1900, which is written into the
        // request's transmit field at byte 40.
        val sec = t1ElapsedMs / 1000 + 2208988800L
        // The sub-second part is scaled to 2^32 units: 500 ms gives 2147483648, and toInt keeps
        // the same bits even though that Int is negative.
        val frac = (t1ElapsedMs % 1000) * 0x100000000L / 1000
        val ntp1ts = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).apply {
            putInt(sec.toInt()); putInt(frac.toInt())
        }.array()
        System.arraycopy(ntp1ts, 0, buf, 40, 8)

        socket.send(DatagramPacket(buf, buf.size, address, 123))

        // ── Receive ───────────────────────────────────────────
        val resp = DatagramPacket(ByteArray(48), 48)
        socket.receive(resp)

        val t4ms = now + (SystemClock.elapsedRealtimeNanos() - nanoAnchor) / 1_000_000
        val data = resp.data

        if (data.size < 48) throw RuntimeException("Invalid NTP response length: ${data.size}")

        val b0   = data[0]
        val leap = (b0.toInt() ushr 6) and 0x3
        val mode = b0.toInt() and 0x7
        // Only server or broadcast modes, 4 and 5, are accepted, and leap indicator 3 marks an
        // unsynchronized server.
        if (mode != 4 && mode != 5) throw RuntimeException("Invalid mode: $mode")
        if (leap == 3)              throw RuntimeException("Server unsynchronized (leap=3)")

        // ── Timestamps ────────────────────────────────────────
        fun readUint32(offset: Int): Long =
            (data[offset].toLong()   and 0xFF shl 24) or
                    (data[offset+1].toLong() and 0xFF shl 16) or
                    (data[offset+2].toLong() and 0xFF shl 8)  or
                    (data[offset+3].toLong() and 0xFF)

        // The receive (offset 32) and transmit (offset 40) timestamps become Unix milliseconds,
        // and the fraction times 1000 shifted right by 32 bits gives milliseconds, so 2147483648
        // becomes 500.
        val t2 = (readUint32(32) - 2208988800L) * 1000L + ((readUint32(36) * 1000L) ushr 32)
        val t3 = (readUint32(40) - 2208988800L) * 1000L + ((readUint32(44) * 1000L) ushr 32)
        val t1 = t1ElapsedMs
        val t4 = t4ms

        // Example: t1=1000, t2=1600, t3=1610 and t4=1100 give a delay of 100-10=90 and an offset
        // of (600+510)/2=555, so ntpTime is 1655.
        val delay = (t4 - t1) - (t3 - t2)
        val raw   = ((t2 - t1) + (t3 - t4)) / 2
        val ntpTime = t4 + raw

        // ── Sanity checks ─────────────────────────────────────
        if (delay !in 0..10_000)      throw RuntimeException("Unreasonable delay: $delay ms")
        // The reply is rejected if the server's transmit time comes more than one second before
        // its receive time.
        if (t3 < t2 - 1_000)          throw RuntimeException("Server timestamps inconsistent: t3 < t2 by ${t2 - t3} ms")

        SNTPResult(offsetMillis = raw, delayMillis = delay, ntpTimeMillis = ntpTime, server = server)
    } finally {
        socket.close()
    }
}
