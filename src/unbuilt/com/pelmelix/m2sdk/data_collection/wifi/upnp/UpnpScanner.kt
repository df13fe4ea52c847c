/*
 * Discovers UPnP devices on the current Wi-Fi network and turns each one into a JSON record keyed
 * by its description URL. startScanForBssid launches a search on an IO coroutine scope and hands
 * this scanner to SendSearchRequest. Each response passed to loadLocation has its LOCATION header
 * extracted; the description XML is then fetched, parsed with a lenient xmlutil serializer and
 * wrapped with the SSDP headers by buildSsdpJson. Results accumulate in devicesByLocation, which
 * toJsonString flattens into an array. A search starts only after setScanning(true), while the
 * multicast flag is clear, and for a BSSID different from the last one.
 */
package com.pelmelix.m2sdk.data_collection.wifi.upnp

import android.content.Context
import com.pelmelix.m2sdk.coroutines.ScanContext
import com.pelmelix.m2sdk.data_collection.wifi.WifiCollectionManager
import com.pelmelix.m2sdk.data_collection.wifi.upnp.vo.UpnpRootDevice
import com.pelmelix.m2sdk.external.SDKState
import com.pelmelix.m2sdk.logger.M2SDKLogger
import com.pelmelix.m2sdk.utils.AnalyticsProvider
import com.pelmelix.m2sdk.utils.HttpFetcher
import com.pelmelix.m2sdk.utils.XmlStreamReaderWrapper
import java.io.StringReader
import java.util.HashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import nl.adaptivity.xmlutil.XmlDeclMode
import nl.adaptivity.xmlutil.serialization.DefaultXmlSerializationPolicy
import nl.adaptivity.xmlutil.serialization.XML
import nl.adaptivity.xmlutil.xmlStreaming
import org.json.JSONArray
import org.json.JSONObject

internal class UpnpScanner(context: Context, val wifiCollectionManager: WifiCollectionManager) {

    /**
     * Keys are LOCATION URLs. A null value means the fetch or parse failed, but the key still
     * exists, so loadLocation will not retry that URL.
     */
    val devicesByLocation = HashMap<String, JSONObject?>()
    val analytics = AnalyticsProvider.getInstance()
    private var scanning = false
    private var multicastLockHeld = false
    private var currentBssid: String? = null
    /**
     * Because of the SupervisorJob, one failing search coroutine does not cancel the others
     * launched in this scope.
     */
    private val upnpScope = CoroutineScope(
        Dispatchers.IO + SupervisorJob() + CoroutineName("scopeUPnP") + ScanContext.LISTENER
    )

    // --- Persistent Parser + Serializer ---
    private val xmlPolicy: DefaultXmlSerializationPolicy = DefaultXmlSerializationPolicy.Builder().apply {
        // Turning off pedantic, strictBoolean and strictAttributeNames loosens decoding for device
        // descriptions that deviate from the expected schema.
        unknownChildHandler = EmptyChildHandler()
        autoPolymorphic = true
        pedantic = false
        strictBoolean = false
        strictAttributeNames = false
    }.build()

    private val xmlSerializer: XML = XML {
        policy = xmlPolicy
        xmlDeclMode = XmlDeclMode.None
    }

    fun startScanForBssid(bssid: String) {
        // A search needs all three conditions to hold. For example, after releaseMulticastLock, a
        // second call with the same BSSID "a" is still skipped because currentBssid remains "a".
        // Only setScanning(false) clears it.
        if (scanning && !multicastLockHeld && currentBssid != bssid) {
            // The flag and BSSID are set before launching, so calls made before the coroutine runs
            // are rejected.
            multicastLockHeld = true
            currentBssid = bssid
            upnpScope.launch {
                SendSearchRequest(this@UpnpScanner).send()
            }
        }
    }

    fun loadLocation(response: String) {
        val locationRegex = Regex("(?i)LOCATION:\\s*(.*)")
        val location = locationRegex.find(response)?.groupValues?.get(1)

        // Only the first response carrying a given URL triggers a fetch; later duplicates are
        // ignored.
        if (location != null && location !in devicesByLocation) {
            SDKState.instance.completeWifiUpnp = "\nLOCATION=$location"
            // This fetches and parses synchronously on the calling thread.
            val uPnPStr = fetchDeviceDescription(response, location)
            M2SDKLogger.getLogger("WIFI").d("UPNP", "loadLocation LOCATION: $location")
            M2SDKLogger.getLogger("WIFI").d("UPNP", "loadLocation notify: $response")
            M2SDKLogger.getLogger("WIFI").d("UPNP", "loadLocation uPnPStr: $uPnPStr")
            // The result is stored even when it is null, which marks the URL as already handled.
            devicesByLocation[location] = uPnPStr
        }
    }

    fun setScanning(enabled: Boolean) {
        scanning = enabled
        // Clearing the BSSID lets a later scan of the same network start again once scanning is
        // re-enabled.
        if (!enabled) {
            currentBssid = null
        }
    }

    /** The BSSID of the network being scanned. */
    fun currentScanningId(): String? = currentBssid

    /**
     * This resets only the in-flight flag that startScanForBssid checks.
     */
    fun releaseMulticastLock() {
        multicastLockHeld = false
        M2SDKLogger.getLogger("WIFI").d("UPNP", "stop Multicast lock released")
    }

    /**
     * If parsing fails, two analytics events result: parseDeviceXml reports its own event, then
     * this method pushes the building-json event.
     */
    fun buildUpnpJsonFromXml(notify: String, xml: String): JSONObject? {
        val xmlDevice = parseDeviceXml(xml)
        if (xmlDevice == null) {
            analytics?.pushEvent("tag_upnp", "upnp_scan_error_building_json")
            M2SDKLogger.getLogger("WIFI").i("UPNP", "buildUPnPJsonFromXml jsonString is null $notify\n$xml\nXML parse null")
            return null
        }

        return try {
            val jsonObject = buildSsdpJson(notify, xmlDevice)
            M2SDKLogger.getLogger("WIFI").i("UPNP", "buildUPnPJsonFromXml Device description URL buildUPnPJsonFromXml: $jsonObject")
            jsonObject
        } catch (e: Exception) {
            // Handle JSON parsing failure
            analytics?.pushEvent("tag_upnp", "upnp_scan_error_building_json")
            M2SDKLogger.getLogger("WIFI").e("UPNP", "buildUPnPJsonFromXml Failed to parse device XML: ${e.message}")
            null
        }
    }

    fun fetchDeviceDescription(notify: String, location: String): JSONObject? {
        return try {
            // Exceptions thrown by buildUpnpJsonFromXml are caught inside it, so this catch mainly
            // covers failures in the fetch itself.
            val xmlDeviceBuilder = HttpFetcher.fetchXmlDeviceDescription(location)
            M2SDKLogger.getLogger("WIFI").i("UPNP", "getXMLDeviceDescription xmlBuilder=$xmlDeviceBuilder")
            buildUpnpJsonFromXml(notify, xmlDeviceBuilder)
        } catch (e: Exception) {
            analytics?.pushEvent("tag_upnp", "upnp_scan_network_error_opening_xml")
            M2SDKLogger.getLogger("WIFI").e("UPNP", "getXMLDeviceDescription Failed to fetch device description: ${e.message}")
            null
        }
    }

    /**
     * Parses a UPnP device description XML document into a JSON object.
     * @param deviceString The device description XML.
     */
    fun parseDeviceXml(deviceString: String): JSONObject? {
        M2SDKLogger.getLogger("WIFI").d("UPNP_HANDLER", "Custom buildDeviceJsonFromXml")

        return try {
            val xmlParser = xmlStreaming.newReader(StringReader(deviceString))
            val reader = XmlStreamReaderWrapper(xmlParser)
            // Only the inner device element is converted to JSON; the root wrapper is discarded.
            val upnpDevice = xmlSerializer.decodeFromReader(UpnpRootDevice.serializer(), reader)

            val upnpDeviceStr = upnpDevice.device.toJson()

            M2SDKLogger.getLogger("WIFI").d("UPNP_HANDLER", "buildDeviceJsonFromXml upnpDeviceStr=$upnpDeviceStr")
            upnpDeviceStr
        } catch (e: Exception) {
            analytics?.pushEvent("tag_upnp", "upnp_scan_error_parsing_xml")
            M2SDKLogger.getLogger("WIFI").e("UPNP_HANDLER", "buildDeviceJsonFromXml Failed to parse device XML: ${e.message}")
            null
        }
    }

    /**
     * The standard SSDP target "ssdp:all" asks every responding device and service to answer.
     */
    private val searchTargets = listOf(
        "ssdp:all"
    )

    fun getSearchTargetsList(): List<String> {
        return this.searchTargets
    }

    companion object {
        @JvmStatic
        fun buildSsdpJson(notify: String, device: JSONObject): JSONObject {
            val ssdpJson = JSONObject()
            ssdpJson.put("location", JSONObject.NULL)
            ssdpJson.put("server", JSONObject.NULL)
            ssdpJson.put("usn", JSONObject.NULL)

            // Parse headers from response
            val headers = notify
                .lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            for (header in headers) {
                val parts = header.split(":", limit = 2)
                if (parts.size == 2) {
                    val headerName = parts[0].trim().lowercase()
                    val headerValue = parts[1].trim()
                    when (headerName) {
                        "location" -> ssdpJson.put("location", headerValue)
                        "server" -> ssdpJson.put("server", headerValue)
                        "usn" -> ssdpJson.put("usn", headerValue)
                    }
                }
            }

            // Include the parsed device description
            ssdpJson.put("device", device)

            return ssdpJson
        }
    }


    /**
     * This works on the map passed in rather than the field. Array order follows HashMap
     * iteration, not arrival order, and null is returned only when the map is empty.
     */
    fun toJsonString(devicesByLocation: HashMap<String, JSONObject?>): String? {
        val jsonArray = JSONArray()
        devicesByLocation.forEach { (_, device) -> jsonArray.put(device) }
        if (jsonArray.length() == 0) {
            analytics?.pushEvent("tag_upnp", "upnp_scan_no_devices_to_saved")
            return null
        }
        return jsonArray.toString()
    }
}
