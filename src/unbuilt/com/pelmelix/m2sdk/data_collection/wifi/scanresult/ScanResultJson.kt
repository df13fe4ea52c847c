/*
 * Converts one Android ScanResult into a JSON object holding the SSID, BSSID, timestamp, signal
 * level, frequency and capabilities, plus carrier-AP fields scraped from the result's text form,
 * the Passpoint flag and multi-link (MLO) data. Values that are absent, or not available on the
 * running API level, are written as JSON null, or as an empty array for the link list, so both API
 * branches produce the same keys. On API 33 and above it also pushes analytics events that compare
 * the SSID with the WifiSsid value.
 */
package com.pelmelix.m2sdk.data_collection.wifi.scanresult

import android.net.wifi.ScanResult
import android.os.Build
import com.pelmelix.m2sdk.utils.FirebaseAnalyticsEvents
import org.json.JSONArray
import org.json.JSONObject

object ScanResultJson {
    fun toJson(sr: ScanResult, bootEpochSeconds: Long): JSONObject = JSONObject().apply {
        // Any exception while reading either SSID form is swallowed here and yields null, which is
        // stored below as JSON null.
        val ssid = try {
            var ssid = sr.SSID
            // On API 33+ the SSID is compared with WifiSsid, which also serves as fallback
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Only a matching pair of surrounding double quotes is removed, so a quoted home
                // becomes home, while a value with a quote on one side only is left as is.
                val rawSsid = sr.getWifiSsid()?.toString()?.removeSurrounding("\"")
                if (rawSsid != null) {
                    FirebaseAnalyticsEvents.getInstance()?.pushEvent("tag_upnp", "scan_result_ssid_check")
                    // The mismatch event also fires when sr.SSID is null but a WifiSsid exists.
                    if (ssid != rawSsid) {
                        FirebaseAnalyticsEvents.getInstance()?.pushEvent("tag_upnp", "scan_result_ssid_not_matched")
                    }
                }
                if (ssid == null) {
                    ssid = rawSsid
                }
            }
            ssid
        } catch (e: Exception) {
            null
        }

        put("ssid", ssid ?: JSONObject.NULL)
        put("bssid", sr.BSSID ?: JSONObject.NULL)
        put("timestamp",
            bootEpochSeconds + (sr.timestamp / 1000))
        put("rssi",      sr.level)
        put("frequency",         sr.frequency)
        put("capabilities",      sr.capabilities ?: JSONObject.NULL)

        // The below code is to get the carrier AP and eap type
        // from the ScanResult object. This is a workaround for the fact that these fields are not exposed
        // in the ScanResult object. We parse the string representation of the object to get these values
        val scanResult = sr.toString()
        // Each pattern captures the text after its label up to the next comma. The first pattern
        // cannot match the EAP label, because that label has no colon right after AP. A blank
        // capture becomes null after trimming.
        val carrierApRegex = Regex("""Carrier AP:\s*([^,]+)""")
        val carrierApEapTypeRegex = Regex("""Carrier AP EAP Type:\s*([^,]+)""")
        val carrierAp = carrierApRegex.find(scanResult)
            ?.groupValues
            ?.get(1)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val carrierApEapType = carrierApEapTypeRegex.find(scanResult)
            ?.groupValues
            ?.get(1)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        put("carrier_ap", carrierAp ?: JSONObject.NULL)
        put("carrier_ap_eap_type", carrierApEapType ?: JSONObject.NULL)
        put("is_passport_network", sr.isPasspointNetwork())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            put("ap_mlo_link_id", sr.getApMloLinkId() ?: JSONObject.NULL)
            put("ap_mld_mac_address", sr.getApMldMacAddress() ?: JSONObject.NULL)
            // Each affiliated link becomes one object with the same keys; per-link rssi and link
            // speeds are filled in only from API 34, and are null otherwise.
            put("affiliated_mlo_links", JSONArray(sr.affiliatedMloLinks.map { mlo ->
                JSONObject().apply {
                    put("ap_mac_address",   mlo.getApMacAddress() ?: JSONObject.NULL)
                    put("band",             mlo.band)
                    put("channel",          mlo.channel)
                    put("link_id",     mlo.getLinkId())
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        put("rssi",             mlo.getRssi())
                        put("rx_link_speed_mbps", mlo.getRxLinkSpeedMbps())
                        put("tx_link_speed_mbps", mlo.getTxLinkSpeedMbps())
                    } else {
                        put("rssi",         JSONObject.NULL)
                        put("rx_link_speed_mbps", JSONObject.NULL)
                        put("tx_link_speed_mbps", JSONObject.NULL)
                    }
                    put("sta_mac_address",  mlo.getStaMacAddress() ?: JSONObject.NULL)
                    put("state",            mlo.getState())
                }
            }))
        } else {
            put("ap_mlo_link_id", JSONObject.NULL)
            put("ap_mld_mac_address", JSONObject.NULL)
            put("affiliated_mlo_links", JSONArray())
        }
    }
}
