package sdk.network

import android.os.Build
import kotlinx.coroutines.CoroutineScope
import sdk.network.repository.collectors.mobile.MobileCollector

class SubscriptionListenerRegistration {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The stored instance is the one registered below.
        MobileCollector.subscriptionListener = SubscriptionListener()
        // API 30 and later take an executor for callbacks. Older releases use the deprecated
        // single-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            MobileCollector.subscriptionManager.addOnSubscriptionsChangedListener(
                MobileCollector.mainExecutor,
                MobileCollector.subscriptionListener
            )
        } else {
            @Suppress("DEPRECATION")
            MobileCollector.subscriptionManager.addOnSubscriptionsChangedListener(MobileCollector.subscriptionListener)
        }
    }
}
