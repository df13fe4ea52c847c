/*
 * Receives telephony callbacks for signal strength, service state, data connection state and
 * display info, and forwards each one unchanged to the matching MobileCollector update. It holds
 * no state of its own, so MobileCollector handles every update.
 */
package sdk.network

import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import sdk.network.repository.collectors.mobile.MobileCollector

class TelephonyStateListener : TelephonyCallback(),
    TelephonyCallback.SignalStrengthsListener,
    TelephonyCallback.ServiceStateListener,
    TelephonyCallback.DataConnectionStateListener,
    TelephonyCallback.DisplayInfoListener
{
    override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
        MobileCollector.updateSignal(signalStrength)
    }

    override fun onServiceStateChanged(serviceState: ServiceState) {
        MobileCollector.updateSimCardServiceMetadata(serviceState)
    }

    // MobileCollector takes the network type first and the connection state second, the reverse of
    // this callback's order.
    override fun onDataConnectionStateChanged(state: Int, networkType: Int ) {
        MobileCollector.updateSimCardNetworkType(networkType, state)
    }
    override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
        MobileCollector.updateSimCardDisplayInfo(telephonyDisplayInfo)
    }
}
