/*
 * Entry point that starts and stops the SDK through SdkManager and keeps copies of its engines and
 * instance id. init fills those copies only on success, and stop writes a stop flag to
 * preferences, tears down SdkManager state once and then launches a background stop task. The
 * nullable engine fields stay null until init succeeds.
 */
package sdk.network

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import sdk.network.data.jobScheduler.implementation.WorkManagerLite
import sdk.network.data.manager.CollectionManager
import sdk.network.data.remote.network.TracerouteEngine
import sdk.network.data.remote.speedtest.SpeedTestEngine

object CrowdSDK {

    val instanceId = MutableStateFlow("")

    var collectionManager : CollectionManager? = null
    var speedTestEngine: SpeedTestEngine? = null
    var tracerouteEngine: TracerouteEngine? = null
    var multiLatencyTestEngine: MultiLatencyTestEngine? = null

    fun init(
        appContext: Context,
        onSuccess: ((instanceId: String) -> Unit)? = null,
        onError: ((Exception) -> Unit)? = null
    ){
        // The copied fields are set before the caller's onSuccess runs, so that callback can
        // already use them.
        SdkManager.init(
            appContext = appContext,
            onSuccess = {instanceId->
                this.instanceId.value = instanceId

                collectionManager = SdkManager.collectionManager
                speedTestEngine = SdkManager.speedTestEngine
                tracerouteEngine = SdkManager.tracerouteEngine
                multiLatencyTestEngine = SdkManager.networkTaskRunner

                onSuccess?.invoke(instanceId)
            },
            onError = { onError?.invoke(it) }
        )
    }

    fun stop(appContext: Context) {

        // The stop flag is written on every call, even when the SDK was never initialized.
        AppStorage.storageFor(appContext)
            .preferences
            .putString("is_stop_called", true.toString())

        // getAndSet clears the flag atomically, so only the first stop after an init runs the
        // teardown.
        if (SdkManager.initialized.getAndSet(false)) {
            WorkManagerLite.stopAll(appContext)

            SdkManager.collectionManager?.stopAll()
            SdkManager.collectionManager = null

            SdkManager.speedTestEngine = null
            SdkManager.tracerouteEngine = null
            SdkManager.networkTaskRunner = null

            SdkManager.networkHelper = null

            collectionManager = null
            speedTestEngine = null
            tracerouteEngine = null
            multiLatencyTestEngine = null

            SdkManager.scope.launch {
                StopSdkLambda(appContext).run()
            }
        }

        // The instance id is cleared even when the teardown was skipped.
        instanceId.value = ""
    }

    fun triggerManualUpload() {
        // Launches the upload and returns at once, without reporting the outcome.
        SdkManager.scope.launch {
            ManualUploadLambda().run()
        }
    }
}
