package sdk.network

import kotlinx.coroutines.cancel

internal class StopMonitorJob(
    private val monitor: BaseStateTracker
) {
    /**
     * The scope is cancelled even if onStop throws, and that exception still propagates
     * afterwards.
     */
    suspend fun run() {
        try {
            monitor.onStop()
        } finally {
            // Cancel the monitor's scope to clean up resources after the stop is complete.
            monitor.scope.cancel()
        }
    }
}
