/*
 * Keeps one shared Wi-Fi collector that turns the device's current connection and its last scan
 * results into a WiFiSnapshot. getInstance must run first, because it binds the Context and
 * WifiManager that every later step reads. getWiFiSnapshot then checks permissions, matches the
 * connected BSSID to a scan result to fill in width, security and a fallback SSID, and works out
 * how old the scan is. It also maps scan results to NearbyAP entries when the remote config allows
 * it. collect only reports STARTED and onStop does nothing.
 */
package sdk.network.repository.collectors.wifi

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import sdk.data.enums.wifi.WiFiStandard
import sdk.data.model.wifi.NearbyAP
import sdk.data.model.wifi.WiFiSnapshot
import sdk.network.BaseStateTracker
import sdk.network.CollectResult
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.data.remote.model.WiFiConfig

object WiFiCollector :  BaseStateTracker() {

    private lateinit var wifiManager: WifiManager
    private lateinit var appContext: Context

    /**
     * Converts the platform's channel-width constant to MHz. A null scan result or an unknown
     * constant gives null, and 80+80 MHz is reported as 160 because that is its total width.
     */
    private fun getChannelWidth(scanResult: ScanResult?): Int? {
        return when (scanResult?.channelWidth) {
            ScanResult.CHANNEL_WIDTH_20MHZ -> 20
            ScanResult.CHANNEL_WIDTH_40MHZ -> 40
            ScanResult.CHANNEL_WIDTH_80MHZ -> 80
            ScanResult.CHANNEL_WIDTH_160MHZ,
            ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ -> 160
            ScanResult.CHANNEL_WIDTH_320MHZ -> 320
            else -> null
        }
    }

    @Suppress("DEPRECATION")
    private fun getRawSsid(scanResult: ScanResult): String? {
        // On Android 13 and later the SSID comes from wifiSsid, whose text can carry surrounding
        // quotes; sanitizeSsid strips them later.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            scanResult.wifiSsid?.toString()
        } else {
            scanResult.SSID
        }
    }

    /**
     * Uses the connected WifiInfo first, on Android 11 and later, when it knows the standard. On
     * those versions a non-null scan result then decides, even if it maps to UNKNOWN, so the
     * capability keywords are only checked on older releases.
     */
    private fun getStandard(info: WifiInfo?, scanResult: ScanResult?): WiFiStandard {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && info != null) {
            val value = info.wifiStandard
            if (value != ScanResult.WIFI_STANDARD_UNKNOWN) {
                return mapWifiStandard(value)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && scanResult != null) {
            return mapWifiStandard(scanResult.wifiStandard)
        }

        scanResult?.let {
            getStandardFromCapabilities(it.capabilities)?.let { standard ->
                return standard
            }
        }

        return WiFiStandard.UNKNOWN
    }

    /**
     * Same choice as getStandard for a nearby AP, which has no WifiInfo: the platform field on
     * Android 11 and later, capability keywords before that.
     */
    private fun getStandardForScanResult(scanResult: ScanResult): WiFiStandard {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mapWifiStandard(scanResult.wifiStandard)
        } else {
            getStandardFromCapabilities(scanResult.capabilities)
        }
    }

    /**
     * Keyword order matters because "HT" is also inside "VHT" and "EHT". For example,
     * "[WPA2][VHT]" must match VHT before the HT check can wrongly give WIFI_4.
     */
    private fun getStandardFromCapabilities(capabilities: String): WiFiStandard {
        return when {
            capabilities.contains("EHT", ignoreCase = true) -> WiFiStandard.WIFI_7
            capabilities.contains("HE", ignoreCase = true) -> WiFiStandard.WIFI_6
            capabilities.contains("VHT", ignoreCase = true) -> WiFiStandard.WIFI_5
            capabilities.contains("HT", ignoreCase = true) -> WiFiStandard.WIFI_4
            else -> WiFiStandard.UNKNOWN
        }
    }

    /**
     * Both the location and Wi-Fi state permissions must be granted, otherwise the snapshot is
     * skipped.
     */
    private fun hasPermissions(): Boolean {
        // From Android 10 scan results and the connected network need the fine location permission.
        val locationPermission = appContext.checkSelfPermission(
            if (android.os.Build.VERSION.SDK_INT >= 29) android.Manifest.permission.ACCESS_FINE_LOCATION
            else android.Manifest.permission.ACCESS_COARSE_LOCATION)

        val wifiPermission = appContext.checkSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE)

        return locationPermission == PackageManager.PERMISSION_GRANTED &&
                wifiPermission == PackageManager.PERMISSION_GRANTED
    }

    private fun mapWifiStandard(standard: Int): WiFiStandard {
        return when (standard) {
            // Legacy 802.11a/b/g has no WiFiStandard entry, so it falls into UNKNOWN.
            ScanResult.WIFI_STANDARD_LEGACY -> WiFiStandard.UNKNOWN
            ScanResult.WIFI_STANDARD_11N -> WiFiStandard.WIFI_4
            ScanResult.WIFI_STANDARD_11AC -> WiFiStandard.WIFI_5
            ScanResult.WIFI_STANDARD_11AX -> WiFiStandard.WIFI_6
            ScanResult.WIFI_STANDARD_11BE -> WiFiStandard.WIFI_7
            else -> WiFiStandard.UNKNOWN
        }
    }

    /**
     * Drops the "<unknown ssid>" placeholder and trims quotes at both ends, so "\"Home\"" becomes
     * Home. A null input stays null.
     */
    private fun sanitizeSsid(ssid: String?): String? {
        return ssid
            ?.takeIf { it != "<unknown ssid>" }
            ?.trim('"')
    }

    /**
     * Each platform getter reports -1 when the speed is unknown, and that becomes null in the
     * snapshot. The Android 11 check sits in the caller, which is why the lint warning is
     * suppressed here.
     */
    @SuppressLint("NewApi")
    private fun setDetailedLinkSpeed(
        snapshot: WiFiSnapshot,
        connectionInfo: WifiInfo?
    ) {
        if (connectionInfo == null) return

        connectionInfo.rxLinkSpeedMbps.also {
            snapshot.linkSpeedRx = if (it == -1) null else it
        }
        connectionInfo.txLinkSpeedMbps.also {
            snapshot.linkSpeedTx = if (it == -1) null else it
        }
        connectionInfo.maxSupportedRxLinkSpeedMbps.also {
            snapshot.linkSpeedRxMax = if (it == -1) null else it
        }
        connectionInfo.maxSupportedTxLinkSpeedMbps.also {
            snapshot.linkSpeedTxMax = if (it == -1) null else it
        }
    }

    /**
     * A hidden or unknown SSID becomes an empty string. The capabilities string is kept only when
     * the config allows security details.
     */
    private fun toNearbyAP(
        scanResult: ScanResult,
        includeSecurity: Boolean
    ): NearbyAP {
        return NearbyAP(
            bssid = scanResult.BSSID,
            ssid = sanitizeSsid(getRawSsid(scanResult)).orEmpty(),
            rssi = scanResult.level,
            standard = getStandardForScanResult(scanResult),
            frequencyMHz = scanResult.frequency,
            channelWidthMHz = getChannelWidth(scanResult),
            security = if (includeSecurity) scanResult.capabilities else null
        )
    }

    override suspend fun onStop() {}

    override suspend fun collect(): CollectResult {
        return CollectResult.STARTED
    }

    /**
     * Only the first Context is stored; later calls ignore their argument. The WifiManager comes
     * from the application context.
     */
    fun getInstance(appContext: Context): WiFiCollector {
        if (!this::appContext.isInitialized) {
            this.appContext = appContext
            wifiManager = appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        }
        return WiFiCollector
    }

    @SuppressLint("MissingPermission")
    fun getWiFiSnapshot(): WiFiSnapshot? {
        // Returns null when a permission is missing, before any Wi-Fi data is read.
        if(!hasPermissions()) return null

        try {
            val scanResults = wifiManager.scanResults ?: emptyList()

            val connectionInfo = wifiManager.connectionInfo
            // A networkId of -1 means the device is not associated with any network.
            val isConnected = connectionInfo != null &&
                    connectionInfo.networkId != -1

            val connectedBssid = connectionInfo?.bssid

            val connectedScanResult =
                connectedBssid?.let { bssid ->
                    scanResults.firstOrNull {
                        // BSSIDs are compared case-insensitively, so differently cased MAC strings
                        // still match.
                        it.BSSID.equals(bssid, ignoreCase = true)
                    }
                }

            // ScanResult.timestamp is in microseconds since boot, and elapsedRealtime is in
            // milliseconds since boot. An oldest entry at 5,000,000,000 µs (5,000,000 ms) with the
            // clock at 5,030,000 ms gives an age of 30,000 ms. With no results the age is 900,001
            // ms, just past fifteen minutes.
            val scanResultAge = if (scanResults.isNotEmpty()) {
                val oldestTsMicros = scanResults.minOf { it.timestamp }
                val scanMillis = TimeUnit.MICROSECONDS.toMillis(oldestTsMicros)

                SystemClock.elapsedRealtime() - scanMillis
            } else {
                TimeUnit.MINUTES.toMillis(15) + 1
            }

            //Remote configuration of WiFi Collector
            val wiFiConfig = RemoteConfig.getConfig()?.wiFiConfig ?: WiFiConfig()

            // With nearby APs disabled the list is empty, but nearbyApCount below still counts
            // every scan result.
            val nearbyAps = if(wiFiConfig.includeNearbyAps) {
                scanResults.map {
                    toNearbyAP(it, wiFiConfig.includeSecurity)
                }
            }
            else emptyList()

            val supplicantState = connectionInfo.supplicantState

            // The SSID falls back to the matched scan result's raw SSID when the connection info
            // has none. Width and security come only from that matched scan result.
            var snapshot = WiFiSnapshot(
                scanResultAge = scanResultAge,
                isConnected = isConnected,
                ssid = sanitizeSsid(connectionInfo.ssid ?: connectedScanResult?.let { getRawSsid(it) }),
                bssid = connectedBssid,
                standard = getStandard(connectionInfo, connectedScanResult),
                rssiDbm = connectionInfo.rssi,
                frequencyMHz = connectionInfo.frequency,
                channelWidthMHz = getChannelWidth(connectedScanResult),
                security = connectedScanResult?.capabilities,
                nearbyApCount = scanResults.size,
                nearbyAPs = nearbyAps,
                supplicantState = supplicantState,
                linkSpeedMbps = connectionInfo.linkSpeed.takeIf { it != -1 }
            )

            // The four detailed rx/tx link speeds are filled in only on Android 11 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                setDetailedLinkSpeed(snapshot, connectionInfo)

            return snapshot

        } catch (e: Exception) {
            // Any exception while reading Wi-Fi state gives a null snapshot, the same result as
            // missing permissions.
            return null
        }
    }
}
