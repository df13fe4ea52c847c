package sdk.network

import kotlinx.coroutines.CoroutineScope
import sdk.network.data.manager.CollectionManager

class CollectAllLambda {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Delegates to CollectionManager.collectAll on the caller's coroutine.
        CollectionManager.collectAll()
    }
}
