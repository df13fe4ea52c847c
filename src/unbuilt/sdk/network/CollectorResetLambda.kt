package sdk.network

import kotlinx.coroutines.CoroutineScope
import sdk.network.data.manager.CollectionManager

class CollectorResetLambda(private val enabled: Boolean, private val mode: Permission) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A disabled instance resets nothing.
        if (!enabled) {
            return
        }
        when (mode) {
            // Fine location resets the location, Wi-Fi and mobile collectors. Phone state resets
            // only the mobile one.
            Permission.FINE_LOCATION -> {
                CollectionManager.locationCollector.reset()
                CollectionManager.wiFiCollector.reset()
                CollectionManager.mobileCollector.reset()
            }

            Permission.READ_PHONE_STATE -> CollectionManager.mobileCollector.reset()
        }
    }
}
