/*
 * Keeps one instance ID in stored preferences, replaces it after 180 days, and starts device
 * registration in the background whenever the ID is new or not yet marked registered.
 * getInstanceId decides when to register and launches registerDevice on an IO scope. The
 * registrationInProgress flag lets getInstanceId start at most one such coroutine at a time, and
 * registerDevice clears the flag when it finishes so a later call can retry.
 */
package sdk.network

import android.util.Log
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import sdk.data.DeviceRegistration
import sdk.data.enums.MeasurementType
import sdk.network.data.remote.network.HiveApi

class NetworkRegistrar(
    val prefs: SettingsStore,
    systemInfoCollector: SystemInfoCollector,
    val dbHelper: DatabaseHelper,
    usageCollector: UsageCollector,
    val trueTimeCollector: TrueTimeProvider
) {

    companion object {
        @Volatile var instance: NetworkRegistrar? = null
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later registrations can
     * still be launched.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val registrationInProgress = AtomicBoolean(false)

    @Synchronized
    fun getInstanceId(): String {
        var id = prefs.dbHelper.getPreference("instance_id", null)
        val currentTime = System.currentTimeMillis()
        
        // Check if instance is older than 180 days (15,552,000,000 ms)
        if (id == null || (currentTime - prefs.dbHelper.getPreference("instance_id_timestamp", -1L) > 15552000000L)) {
            // An ID is replaced if it is missing, or if its timestamp is absent (the -1 default
            // makes the elapsed time exceed the limit) or more than 180 days old.
            val newId = UUID.randomUUID().toString()
            id = newId
            prefs.dbHelper.putPreference("instance_id", newId)
            prefs.dbHelper.putPreference("instance_id_timestamp", currentTime)
            prefs.dbHelper.putPreference("is_registered", false.toString()) // Reset registration status for a new ID
            
            if (registrationInProgress.compareAndSet(false, true)) {
                scope.launch {
                    registerDevice(newId)
                }
            }
        }

        // Registration retry logic if it failed previously
        val registered = prefs.dbHelper.getPreference("is_registered", null)
        // Only the text true, in any letter case, counts as registered. Right after a new ID is
        // made, the launch above already holds the flag, so this compareAndSet fails and no second
        // registration starts.
        if ((registered == null || !registered.toBoolean()) && registrationInProgress.compareAndSet(false, true)) {
            val currentId = id
            scope.launch {
                registerDevice(currentId)
            }
        }

        return id
    }


    suspend fun registerDevice(instanceId: String) {
        try {
            val generalInfo = SystemInfoCollector.collect().generalInfo
            val standbyBucket = UsageCollector.getStandbyBucket()
            val trueTime = trueTimeCollector.getTrueTime()
            val permissions = PermissionsHelper.getGrantedPermissions()
            val appPackageName = generalInfo.appPackageName
            val payload = DeviceRegistration(
                timestamp = trueTime,
                instanceId = instanceId,
                standByBucket = standbyBucket,
                permissions = permissions,
                appPackageName = appPackageName,
                deviceInfo = generalInfo
            )
            // Registration is recorded only on success. On failure nothing is marked, so the next
            // getInstanceId sees the device as unregistered and launches another attempt.
            HiveApi.registerDevice(payload).onSuccess {
                dbHelper.saveMeasurement(MeasurementType.REGISTRATION, payload)
                prefs.markRegistered()
            }.onFailure { e -> Log.e("IdentityManager", "Failed to register device: ${e.message}") }
        } catch (e: Exception) {
            Log.e("IdentityManager", "Error during device registration for instanceId: $instanceId", e)
        } finally {
            // A later getInstanceId may then try again.
            registrationInProgress.set(false)
        }
    }
}
