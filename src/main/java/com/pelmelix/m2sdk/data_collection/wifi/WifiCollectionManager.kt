/*
 * Contract for Wi-Fi scan data: handleScanResult takes a batch of results, and latestScanResults
 * exposes a list of them.
 */
package com.pelmelix.m2sdk.data_collection.wifi

import android.net.wifi.ScanResult

/** Receives Wi-Fi scan results; the code that registers [ScanReceiver] hands one in. */
interface WifiCollectionManager {
    val latestScanResults: List<ScanResult>
    fun handleScanResult(results: List<ScanResult>)
}
