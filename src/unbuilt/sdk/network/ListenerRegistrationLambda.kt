package sdk.network

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import kotlinx.coroutines.CoroutineScope
import sdk.network.repository.collectors.mobile.MobileCollector

class ListenerRegistrationLambda(private val telephonyManager: TelephonyManager) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The registered listener is kept in MobileCollector. It receives cell info, data
        // connection and service state changes.
        MobileCollector.activeListeners = PhoneListener().also { listener ->
            telephonyManager.listen(
                listener,
                PhoneStateListener.LISTEN_CELL_INFO or
                        PhoneStateListener.LISTEN_DATA_CONNECTION_STATE or
                        PhoneStateListener.LISTEN_SERVICE_STATE
            )
        }
    }
}
