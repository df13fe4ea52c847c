/*
 * Broadcast receiver that, when the incoming intent reports updated Wi-Fi results, passes the
 * manager's latestScanResults back to that same manager's handleScanResult; otherwise it only logs
 * a failed scan.
 */
package com.pelmelix.m2sdk.data_collection.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import com.pelmelix.m2sdk.logger.M2SDKLogger

class ScanReceiver(private val manager: WifiCollectionManager) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra defaults to false, so such intents take the failure branch.
        if (intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) {
            M2SDKLogger.getLogger("WIFI").d(
                "SCANRESULT_LISTENER", "BROADCASTRECEIVER LISTENER timestamp=${System.currentTimeMillis()} ")
            manager.handleScanResult(manager.latestScanResults)
        } else {
            M2SDKLogger.getLogger("WIFI").d(
                "SCANRESULT_LISTENER", "Broadcast Scan failed")
        }
    }
}
