/*
 * Stores each test execution outcome, then bundles stored outcomes with instance id, standby
 * bucket, granted permissions and app package name into a collection-stats measurement.
 * recordTestExecution saves first and then calls collectStats. All five lateinit collaborators
 * must be assigned before either call, or property access throws
 * UninitializedPropertyAccessException.
 */
package sdk.network

import sdk.data.CollectionStatsSample
import sdk.data.enums.MeasurementType
import sdk.data.model.stats.TestExecutionRecord
import sdk.data.model.stats.TestExecutionResult
import sdk.data.model.time.TrueTime

object TestResultRecorder : BaseStateTracker() {

    lateinit var dbHelper: DatabaseHelper
    lateinit var identityManager: NetworkRegistrar
    lateinit var usageCollector: StandbyBuckets
    lateinit var permissionCollector: PermissionsHelper
    lateinit var systemInfoCollector: SystemInfoCollector

    /**
     * Synchronized so the save and the following load, bundle and delete run as one unit per call
     * on this object.
     */
    @Synchronized
    fun recordTestExecution(testType: MeasurementType, time: TrueTime, result: TestExecutionResult) {
        val record = TestExecutionRecord(time.timestamp, testType, result)

        dbHelper.saveStats(record)
        collectStats(time)
    }

    override suspend fun collect(): CollectResult {
        return CollectResult.STARTED
    }

    override suspend fun onStop() {}

    override suspend fun reset() {}

    fun collectStats(time: TrueTime) {
        val records = dbHelper.loadStats(time)

        // With no stored records, nothing is collected, saved or deleted.
        if (records.isNotEmpty()) {
            try {
                val s = systemInfoCollector.getStats()
                val identity = identityManager.getInstanceId()
                val usage = usageCollector.getStandbyBucket()
                val permissions = permissionCollector.getGrantedPermissions()

                val result = CollectionStatsSample(
                    sample = time,
                    instanceId = identity,
                    standbyBucket = usage,
                    permissions = permissions,
                    packageName = s.appPackageName,
                    records = records)

                dbHelper.saveMeasurement(MeasurementType.COLLECTION_STATS, result)
                // Deletion comes after the save, so an exception anywhere above leaves the records
                // stored for a later call; the catch swallows it.
                dbHelper.deleteStatsBefore(time)

            } catch (err: Exception) {
            }
        }
    }
}
