package sdk.network

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class ContextInitializer(private val context: Context) {
    /**
     * Initialization is delegated to SdkManager with the context captured at construction.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        SdkManager.initAsync(context)
    }
}
