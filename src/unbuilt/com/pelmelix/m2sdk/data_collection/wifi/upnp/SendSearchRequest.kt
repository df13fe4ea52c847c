/*
 * Runs one blocking SSDP discovery for an UpnpScanner. For each search target it opens a fresh UDP
 * socket, multicasts an M-SEARCH three times, then reads replies for a fixed window and passes
 * each raw reply to the scanner's loadLocation. When every target finishes, it serializes the
 * scanner's devicesByLocation and hands it, together with getUpnpResults, to the Wi-Fi collection
 * manager's delayed sender. On success or error it then clears devicesByLocation and releases the
 * multicast lock, resetting shared scanner state for the next run. It sleeps and blocks on the
 * socket, so it belongs off the main thread.
 */
package com.pelmelix.m2sdk.data_collection.wifi.upnp

import com.pelmelix.m2sdk.external.SDKState
import com.pelmelix.m2sdk.logger.M2SDKLogger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

internal class SendSearchRequest(private val manager: UpnpScanner) {
    fun send() {
        try {
            M2SDKLogger.getLogger("WIFI").e(
                "UPNP", "sendSearchRequest"
            )
            //UpNP Scanning
            manager.analytics?.pushEvent(
                "tag_upnp",
                "upnp_scan_start"
            )
            manager.currentScanningId()
            // The window is checked only before each receive, and a receive may block for the full
            // timeout, so one target can take about 16 s: a receive that starts at 7.9 s and gets
            // no reply ends at 15.9 s.
            val socketSoTimeout = 8000 // 8 seconds
            val scanTime = 8000         // 8 seconds of scanning

            val multicastAddr = InetAddress.getByName("239.255.255.250")
            val multicastPort = 1900

            val searchTargets = manager.getSearchTargetsList()

            for (st in searchTargets) {
                // "use" ensures that the socket is closed
                // even if errors happen during the execution
                DatagramSocket().use { socket ->
                    socket.soTimeout = socketSoTimeout
                    socket.reuseAddress = true
                    socket.broadcast = true
                    manager.currentScanningId()


                    // Lines are rejoined with CRLF and closed by a blank line, as the HTTP-style
                    // format requires; MX 3 lets devices delay their replies by up to 3 s, which
                    // falls inside the listening window.
                    val searchMessage = """
                    M-SEARCH * HTTP/1.1
                    HOST: 239.255.255.250:1900
                    MAN: "ssdp:discover"
                    MX: 3
                    ST: $st
                """.trimIndent()
                        .replace("\n", "\r\n") + "\r\n\r\n"

                    val searchBytes = searchMessage.toByteArray()
                    val packet = DatagramPacket(
                        searchBytes,
                        searchBytes.size,
                        multicastAddr,
                        multicastPort
                    )

                    // UDP gives no delivery guarantee, so the same request is sent three times,
                    // 100 ms apart.
                    repeat(3) { attempt ->
                        socket.send(packet)
                        M2SDKLogger.getLogger("WIFI").e(
                            "UPNP","sendSearchRequest Sent M-SEARCH [$st] (try ${attempt + 1})")
                        SDKState.getInstance().setCompleteWifiUpnp("Sent M-SEARCH [$st] (try ${attempt + 1})")
                        Thread.sleep(100)
                    }

                    val startTime = System.currentTimeMillis()
                    var reponseCount = 0
                    while (System.currentTimeMillis() - startTime < scanTime) {
                        try {
                            // Replies longer than 2048 bytes are cut to the buffer size.
                            val responseBuffer = ByteArray(2048)
                            val responsePacket = DatagramPacket(responseBuffer, responseBuffer.size)
                            socket.receive(responsePacket)
                            val response = String(responsePacket.data, 0, responsePacket.length)
                            reponseCount += 1
                            M2SDKLogger.getLogger("WIFI").d(
                                "UPNP",
                                "sendSearchRequest Location $response")
                            manager.loadLocation(response)



                        } catch (_: SocketTimeoutException) {
                            //UpNP Scanning
                            if(reponseCount == 0){
                                // The count resets for each target, so this event is pushed on a
                                // timeout only while the current target has had no reply yet.
                                manager.analytics?.pushEvent(
                                    "tag_upnp",
                                    "upnp_scan_no_devices_found"
                                )
                            }
                            M2SDKLogger.getLogger("WIFI").e(
                                "UPNP","sendSearchRequest Timeout $st")
                        }
                    }
                } // Socket is automatically closed here
            }

            val upnp = manager.toJsonString(manager.devicesByLocation)
            manager.wifiCollectionManager.sendUpnpResultsOn30sDelay(upnp, manager.getUpnpResults())
            M2SDKLogger.getLogger("WIFI").e(
                "UPNP","SENDSEARCH COMPLETE")
        } catch (e: Throwable) {
            // Any error, including one from loadLocation, ends the whole scan: remaining targets
            // are skipped and no results are sent.
            manager.analytics?.pushEvent(
                "tag_upnp", "upnp_scan_error_search_request"
            )
            M2SDKLogger.getLogger("WIFI").e(
                "UPNP","sendSearchRequest Error sending M-SEARCH: ${e.message}")
            SDKState.getInstance().setCompleteWifiUpnp( "Error sending M-SEARCH: ${e.message}")

        }
        // Runs after both paths, so devices found in this run do not carry into the next one.
        manager.devicesByLocation.clear()
        manager.releaseMulticastLock()
        //Firebase Events. UPNP Scan Stop
        manager.analytics?.pushEvent(
            "tag_upnp", "upnp_scan_stop"
        )
    }
}
