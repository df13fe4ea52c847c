/*
 * Decides whether a background speed test or multi-latency test may run now, runs it through an
 * engine from Dependencies, and records the outcome (success, skip reason or failure) through
 * TestResultRecorder. Both public suspend methods first check for a VPN and remote config, then
 * share checkPreExecutionConstraints for the screen, interval and location rules; the speed test
 * must also pass a per-network 30-day quota check. State is kept in SettingsStore preferences:
 * last run times, plus separate mobile and Wi-Fi counters and window starts. Counters grow only
 * after a successful speed test, but starting a new window resets them during the quota check.
 * Remote config is read on every call, so changes take effect on the next attempt.
 */
package sdk.network.data.manager

import android.content.Context
import android.os.PowerManager
import androidx.annotation.Keep
import sdk.data.MultiLatencyTestSample
import sdk.data.enums.MeasurementType
import sdk.data.enums.TestOrigin
import sdk.data.model.ConnectivityInfo
import sdk.data.model.ConnectivityType
import sdk.data.model.network.NetworkInfo
import sdk.data.model.stats.TestExecutionResult
import sdk.data.model.test.MultiLatencyTestResult
import sdk.data.model.time.TrueTime
import sdk.network.Dependencies
import sdk.network.DatabaseHelper
import sdk.network.IpMasker
import sdk.network.NetworkInfoFetcher
import sdk.network.NetworkRegistrar
import sdk.network.PermissionsHelper
import sdk.network.QuotaBalancer
import sdk.network.SettingsStore
import sdk.network.StandbyBuckets
import sdk.network.SystemInfoCollector
import sdk.network.TestResultRecorder
import sdk.network.VpnDetector
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.data.remote.model.PrivacyConfig
import sdk.network.data.remote.speedtest.SpeedTestConfig
import sdk.network.getLongPref
import sdk.network.putIntPref
import sdk.network.putLongPref

/**
 * Orchestrates background measurement tests.
 * 
 * Responsibilities:
 * - Execute latency and speed tests
 * - Enforce pre-execution constraints (screen state, location, VPN, interval, quota)
 * - Record the reason whenever a test is skipped
 * - Apply execution constraints from remote config
 */
@Keep
class TestManager(
    private val appContext: Context,
    private val p3SharedPrefs: SettingsStore,
    private val collectionManager: CollectionManager,
    private val identityManager: NetworkRegistrar,
    private val dbHelper: DatabaseHelper,
    private val usageCollector: StandbyBuckets,
    private val permissionCollector: PermissionsHelper,
    private val systemInfoCollector: SystemInfoCollector,
    private val statsCollector: TestResultRecorder,
) {

    private val TAG = "TestManager"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private val ONE_DAY_MS = 86400000L
    /**
     * 30 × 86,400,000 = 2,592,000,000 ms; this is the length of a quota window, not a calendar
     * month.
     */
    private val THIRTY_DAYS_MS = 30 * ONE_DAY_MS

    /**
     * The safe cast gives null if the service is not a PowerManager, and isScreenInteractive then
     * reports false, so every test is skipped as SKIPPED_SCREEN_OFF.
     */
    private val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager

    // ========================================================================
    // SHARED CONSTRAINT CHECKING
    // ========================================================================

    /**
     * Comprehensive pre-execution constraint check for all test types.
     * Enforces: Screen state, Interval, and Location Freshness/Accuracy.
     */
    private fun checkPreExecutionConstraints(
        testType: MeasurementType,
        trueTime: TrueTime,
        lastRunTimeMillis: Long,
        executionIntervalMinutes: Int? = null,
        measurementType: MeasurementType
    ): Boolean {
        // Checks run in a fixed order and stop at the first failure, so only one skip reason is
        // logged per attempt even when several rules fail.
        val timestamp = trueTime.timestamp
        
        // 1. Screen State Constraint (Foreground Requirement)
        if (!isScreenInteractive()) {
            // Screen-off is checked first, so with the screen off no interval or location data is
            // read at all.
            logExecution(testType, trueTime, TestExecutionResult.SKIPPED_SCREEN_OFF)
            return false
        }

        // 2. Interval/Config Constraint
        if (measurementType != MeasurementType.SPEED_TEST) {
            // Only measurementType decides whether the interval gate applies; the speed test
            // passes SPEED_TEST and null, so it skips this block. For other types, null or 0 means
            // the test is disabled.
            if (executionIntervalMinutes == null || executionIntervalMinutes == 0) {
                logExecution(testType, trueTime, TestExecutionResult.SKIPPED_NOT_ENABLED)
                return false
            }
            
            // For example, 15 minutes gives 900,000 ms. With a last run at 1,000,000 the next run
            // is allowed from 1,900,000, so a timestamp of 1,500,000 is skipped. A
            // lastRunTimeMillis of 0 lets the first run pass.
            val intervalMs = executionIntervalMinutes * 60 * 1000L
            val minNextRun = lastRunTimeMillis + intervalMs
            
            if (timestamp < minNextRun) {
                logExecution(testType, trueTime, TestExecutionResult.SKIPPED_INTERVAL)
                return false
            }
        }

        // 3. Location Constraints (Freshness & Accuracy)
        val snapshot = collectionManager.locationCollector.getLocationSnapshot()
        // No location snapshot at all is its own skip reason, checked before the mock, age and
        // accuracy rules.
        if (snapshot == null) {
            logExecution(testType, trueTime, TestExecutionResult.SKIPPED_NO_LOCATION)
            return false
        }

        // Age is compared against maxAgeMs below; a reading exactly at the limit still passes
        // because the test is strictly greater.
        val ageMs = snapshot.ageMillis

        val isMock = snapshot.isMock
        val accuracyMeters = snapshot.accuracy

        // isMock may be null; only an explicit true skips, so an unknown mock state goes on to the
        // age and accuracy checks.
        if (isMock == true) {
            logExecution(testType, trueTime, TestExecutionResult.SKIPPED_MOCK_LOCATION)
            return false
        }

        // Get thresholds from remote config or use defaults
        val config = RemoteConfig.getConfig()
        // If the config or its locationConfig is null, the defaults below apply, so these checks
        // never fail for lack of config.
        val locConfig = config?.locationConfig
        // With the default 5000 ms, a fix 6000 ms old is skipped and one 5000 ms old passes.
        val maxAgeMs = locConfig?.maxLocationAgeMs ?: 5000L
        val maxAccuracyM = locConfig?.maxAccuracyMeters ?: 100.0f

        if (ageMs > maxAgeMs) {
            logExecution(testType, trueTime, TestExecutionResult.SKIPPED_LOCATION_MAX_AGE)
            return false
        }

        // A missing accuracy is treated like an insufficient one
        if (accuracyMeters == null || accuracyMeters > maxAccuracyM) {
            // With the default 100 m, a fix reporting 120 m is skipped, as is one with no accuracy
            // value.
            logExecution(testType, trueTime, TestExecutionResult.SKIPPED_LOCATION_MAX_ACCURACY)
            return false
        }

        return true
    }

    private fun isScreenInteractive(): Boolean {
        // Compares against true so that a null powerManager counts as not interactive.
        return powerManager?.isInteractive == true
    }

    private fun logExecution(testType: MeasurementType, time: TrueTime, result: TestExecutionResult) {
        // All skip, failure and success outcomes of both tests pass through here.
        statsCollector.recordTestExecution(testType, time, result)
    }

    // ========================================================================
    // LATENCY TEST EXECUTION
    // ========================================================================

    private fun persistMultiLatencyTestResult(
        result: MultiLatencyTestResult,
        time: TrueTime,
        ispNetworkInfo: NetworkInfo?,
    ) {
        // Any exception while building the sample or saving it is caught and dropped here. The
        // caller cannot tell whether the save worked, so it goes on to record the run time and
        // SUCCESS either way.
        try {
            // Connection and location fields are captured at save time, after the latency run.
            // They may differ from the state when the constraint checks passed.
            val measurement = MultiLatencyTestSample(
                trueTime = time,
                instanceId = identityManager.getInstanceId(),
                standbyBucket = usageCollector.getStandbyBucket(),
                permissions = permissionCollector.getGrantedPermissions(),
                appPackageName = systemInfoCollector.getAppInfo().appPackageName,
                mobile = collectionManager.mobileCollector.mobileSnapshot,
                wifi = collectionManager.wiFiCollector.wiFiSnapshot,
                type = collectionManager.connectivityCollector.currentConnectivityInfo.type,
                location = collectionManager.locationCollector.getLocationSnapshot(),
                multiLatencyTestResult = result,
                ispNetworkInfo = ispNetworkInfo,
            )
            // The MULTI_LATENCY_TEST type is passed along with the sample to the save call.
            dbHelper.saveMeasurement(MeasurementType.MULTI_LATENCY_TEST, measurement)
        } catch (e: Exception) {
        }
    }

    /**
     * Takes the caller's counters and setter lambdas, so one routine serves both the mobile and
     * Wi-Fi counters. On a window reset it writes state through the lambdas; it never increments
     * the count itself.
     */
    private fun shouldExecuteBasedOnQuota(
        maxExecution: Int,
        currentCount: Int,
        firstRun: Long,
        setFirstRun: (Long) -> Unit,
        setCurrentCount: (Int) -> Unit,
        trueTime: TrueTime,
        measurementType: MeasurementType,
        firsRun: Long
    ): Boolean {
        // Window age is measured against firstRun (the month-start value). The balancer instead
        // receives firsRun, which the speed test fills from the separate first-start preference.
        val currentTimestamp = trueTime.timestamp

        // 1. Basic Initialization Check
        if (maxExecution <= 0) {
            // A maximum of zero or below, for example a missing per-network limit, is logged as
            // SKIPPED_NO_CONFIG rather than as a quota skip.
            logExecution(measurementType, trueTime, TestExecutionResult.SKIPPED_NO_CONFIG)
            return false
        }

        // 2. Window Reset Check, before the limit so that a used-up quota starts again
        if (firstRun == 0L || (currentTimestamp - firstRun) >= THIRTY_DAYS_MS) {
            // Example: firstRun 0, or firstRun 1,000 with now at 2,592,001,000 (exactly 30 days
            // later), opens a new window. The count drops to 0 and the run is allowed without
            // consulting the balancer.
            setFirstRun(currentTimestamp)
            setCurrentCount(0)
            return true 
        }

        // 3. Hard limit: if (CURRENT_COUNT >= MAX_EXECUTION) return false
        if (currentCount >= maxExecution) {
            "Quota exhausted ($currentCount/$maxExecution)."
            // Reached only inside an open window; with maxExecution 4 and currentCount 4, the run
            // is skipped until the window resets.
            logExecution(measurementType, trueTime, TestExecutionResult.SKIPPED_QUOTA)
            return false
        }

        // 4. Probabilistic Execution: spread the remaining quota over the window
        val balancer = QuotaBalancer(currentTimestamp, maxExecution, firsRun)
        // The balancer decides from the current time, the maximum and the first-start time whether
        // the count so far allows another run now.
        val shouldExecute = balancer.canExecute(currentCount)
        val availableQuota = balancer.availableQuota(currentCount)

        if (!shouldExecute) {
            "Skipping to balance execution rate (maxExecution: $maxExecution, currentCount: $currentCount, availableQuote:$availableQuota, shouldExecute: $shouldExecute, firstRun:$firsRun, currentTimestamp: $currentTimestamp)."
            // Balancer refusals share the SKIPPED_QUOTA result with the hard limit, so the stats
            // cannot tell the two apart.
            logExecution(measurementType, trueTime, TestExecutionResult.SKIPPED_QUOTA)
            return false
        }

        return true
    }

    private fun updateFirstRun(
        p3SharedPrefs: SettingsStore,
        isMobile: Boolean,
        trueTime: TrueTime
    ) {
        // Tracks a first-start time per network type under its own keys, apart from the
        // month-start keys the quota check uses.
        if (isMobile) {
            // The start is set when missing (0) or more than 30 days old; exactly 30 days does not
            // reset it here, while the quota window resets at 30 days or more.
            if (p3SharedPrefs.prefs.getLongPref("bg_speedtest_mobile_first_start", 0L) == 0L || 
                trueTime.timestamp - p3SharedPrefs.prefs.getLongPref("bg_speedtest_mobile_first_start", 0L) > THIRTY_DAYS_MS) {
                p3SharedPrefs.prefs.putLongPref("bg_speedtest_mobile_first_start", trueTime.timestamp)
            }
        } else {
            if (p3SharedPrefs.prefs.getLongPref("bg_speedtest_wifi_first_start", 0L) == 0L || 
                trueTime.timestamp - p3SharedPrefs.prefs.getLongPref("bg_speedtest_wifi_first_start", 0L) > THIRTY_DAYS_MS) {
                p3SharedPrefs.prefs.putLongPref("bg_speedtest_wifi_first_start", trueTime.timestamp)
            }
        }
    }

// ========================================================================
// SPEED TEST EXECUTION
// ========================================================================

    suspend fun performBackgroundSpeedTest(trueTime: TrueTime) {
        val type = MeasurementType.SPEED_TEST
        // The timestamp is captured once, so the stored last-run time is the attempt's start, not
        // the time the test finished.
        val timestamp = trueTime.timestamp

        // VPN Constraints Check
        if (VpnDetector.isVpnActive(appContext)) {
            // A VPN is checked before anything else, so no connectivity or config is read while
            // one is active.
            logExecution(type, trueTime, TestExecutionResult.VPN_ACTIVE)
            return
        }

        // Connectivity Check
        val connectivity = try {
            // If reading connectivity throws, the attempt ends as FAILED_CONNECTIVITY.
            collectionManager.getConnectivityInfo()
        } catch (e: Exception) {
            logExecution(type, trueTime, TestExecutionResult.FAILED_CONNECTIVITY)
            return
        }

        val connectivityType = connectivity.type
        val isMobile = (connectivityType == ConnectivityType.MOBILE)
        val isWiFi = (connectivityType == ConnectivityType.WIFI)

        if (!isMobile && !isWiFi) {
            // Only MOBILE and WIFI qualify because each has its own quota counters below; any
            // other type ends the attempt here.
            logExecution(type, trueTime, TestExecutionResult.SKIPPED_NO_WIFI_OR_MOBILE)
            return
        }

        // Get Speed Test Config from remote config
        val config = RemoteConfig.getConfig()
        val speedTestConfig = config?.speedTestBackgroundConfig
        if (speedTestConfig == null) {
            logExecution(type, trueTime, TestExecutionResult.SKIPPED_NO_CONFIG)
            return
        }

        // 1. Transverse Constraints: Screen and Location (the interval check does not apply to speed tests)
        if (!checkPreExecutionConstraints(type, trueTime, p3SharedPrefs.getLastBackgroundSpeedTestTime(), null, type)) {
            return
        }

        val maxExecution: Int
        val currentCount: Int
        val monthStart: Long
        val setMonthStart: (Long) -> Unit
        val setCurrentCount: (Int) -> Unit

        // Picks the limit, counter, window start and writers for the network seen at the start of
        // the attempt; a switch during the test does not change which counter is charged.
        if (isMobile) {
            maxExecution = speedTestConfig.maximumExecutionPerMonthMobile
            currentCount = p3SharedPrefs.getBgSpeedTestCountMobile()
            monthStart = p3SharedPrefs.getBgSpeedTestMonthStartMobile()
            // These lambdas write the preference keys directly, so the quota check can reset the
            // counter for this network.
            setCurrentCount = { value -> p3SharedPrefs.prefs.putIntPref("bg_speed_test_count_mobile", value) }
            setMonthStart = { value -> p3SharedPrefs.prefs.putLongPref("bg_speed_test_month_start_mobile", value) }
        } else {
            maxExecution = speedTestConfig.maximumExecutionPerMonthWiFi
            currentCount = p3SharedPrefs.getBgSpeedTestCountWifi()
            monthStart = p3SharedPrefs.getBgSpeedTestMonthStartWifi()
            setCurrentCount = { value -> p3SharedPrefs.prefs.putIntPref("bg_speed_test_count_wifi", value) }
            setMonthStart = { value -> p3SharedPrefs.prefs.putLongPref("bg_speed_test_month_start_wifi", value) }

        }

        // A false result has already been logged inside the quota check, so this method just
        // returns.
        if (!shouldExecuteBasedOnQuota(
                maxExecution = maxExecution,
                currentCount = currentCount,
                firstRun = monthStart,
                setFirstRun = setMonthStart,
                setCurrentCount = setCurrentCount,
                trueTime = trueTime,
                measurementType = type,
                firsRun = if (isMobile) p3SharedPrefs.getBgSpeedTestMobileFirstStart() else p3SharedPrefs.getBgSpeedTestWifiFirstStart()
        )) {
            return
        }

        // Read again instead of reusing currentCount, since the quota check may have just written
        // a zero count when it opened a new window.
        val countAfterQuotaCheck = if (isMobile) p3SharedPrefs.getBgSpeedTestCountMobile() else p3SharedPrefs.getBgSpeedTestCountWifi()

        // 3. Execution Phase
        val engine = Dependencies.createSpeedTestEngine(appContext)
        // Copies the remote settings field by field into the engine's own config type, renaming
        // durationMs, warmUpMs and bufferSize on the way.
        val sdkConfig = SpeedTestConfig(
            downloadUrl = speedTestConfig.downloadUrl,
            uploadUrl = speedTestConfig.uploadUrl,
            latencyHost = speedTestConfig.latencyHost,
            testDurationMs = speedTestConfig.durationMs,
            warmUpDurationMs = speedTestConfig.warmUpMs,
            initialThreadCount = speedTestConfig.initialThreadCount,
            maxThreadCount = speedTestConfig.maxThreadCount,
            bufferSizeBytes = speedTestConfig.bufferSize,
            updateIntervalMs = speedTestConfig.updateIntervalMs,
            thresholdMediumBps = speedTestConfig.thresholdMediumBps,
            thresholdHighBps = speedTestConfig.thresholdHighBps
        )

        try {
            val result = engine.runFullTest(sdkConfig, TestOrigin.BACKGROUND)

            if (result == null) {
                // A null result from the engine is recorded as a connectivity type change and
                // leaves the counters and run times untouched.
                logExecution(type, trueTime, TestExecutionResult.FAILED_CONNECTIVITY_TYPE_CHANGED)
                return
            }

            // Update state ONLY on success
            setCurrentCount(countAfterQuotaCheck + 1)
            p3SharedPrefs.setLastBackgroundSpeedTestTime(timestamp)
            // The first-start time is refreshed only here, after success, and it feeds the
            // balancer on later attempts.
            updateFirstRun(p3SharedPrefs, isMobile, trueTime)
            logExecution(type, trueTime, TestExecutionResult.SUCCESS)
        } catch (e: Exception) {
            // An exception from the engine or from the state updates is logged as
            // FAILED_EXECUTION; any counter already written stays as it is.
            logExecution(type, trueTime, TestExecutionResult.FAILED_EXECUTION)
        }
    }

    suspend fun performMultiLatencyTest(trueTime: TrueTime) {
        val type = MeasurementType.MULTI_LATENCY_TEST
        val timestamp = trueTime.timestamp

        // VPN Constraints Check
        if (VpnDetector.isVpnActive(appContext)) {
            // As with the speed test, a VPN ends the attempt before config or location is read.
            logExecution(type, trueTime, TestExecutionResult.VPN_ACTIVE)
            return
        }

        val remoteConfig = RemoteConfig.getConfig()
        val latencyConfig = remoteConfig?.multiLatencyTestConfig

        // 1. Validation Checks
        if (latencyConfig == null || latencyConfig.targetHosts.isEmpty()) {
            // An empty host list counts as missing config, since there would be nothing to
            // measure.
            logExecution(type, trueTime, TestExecutionResult.SKIPPED_NO_CONFIG)
            return
        }

        // 2. Transverse Constraints: Screen, Location, Interval/Config
        if (!checkPreExecutionConstraints(
                testType = type,
                trueTime = trueTime,
                lastRunTimeMillis = p3SharedPrefs.getLastMultiLatencyTestTime(),
                executionIntervalMinutes = latencyConfig.executionIntervalMinutes,
                measurementType = type
            )) {
            return
        }

        // 3. Data Gathering
        val privacyConfig = RemoteConfig.getConfig()?.privacyConfig ?: PrivacyConfig()
        
        // Here a connectivity error does not stop the test; it falls back to NONE, which only
        // means no ISP info is fetched.
        val connectivity = try { collectionManager.getConnectivityInfo() } catch (e: Exception) {
            ConnectivityInfo(type = ConnectivityType.NONE)
        }
        
        // ISP details are fetched only on Wi-Fi, and they are masked before use; a null fetch
        // result leaves ispInfo null.
        val ispInfo = if (connectivity.type == ConnectivityType.WIFI) {
            NetworkInfoFetcher.fetch {}?.let {
                IpMasker.maskIpAddress(it, privacyConfig)
            }
        } else null

        // 4. Execution
        val engine = Dependencies.createDefault()
        try {
            // Hosts and the traceroute flag come straight from the remote latency config checked
            // above.
            val result = engine.measureLatency(latencyConfig.targetHosts, latencyConfig.performTraceroute)

            persistMultiLatencyTestResult(result, trueTime, ispInfo)
            // The run time is stored after the persist call returns; since that call swallows its
            // own errors, the interval restarts even if the sample was not saved.
            p3SharedPrefs.setLastMultiLatencyTestTime(timestamp)
            logExecution(type, trueTime, TestExecutionResult.SUCCESS)
        } catch (e: Exception) {
            // A failed measurement leaves the last run time unchanged, so the next attempt is not
            // held back by the interval.
            logExecution(type, trueTime, TestExecutionResult.FAILED_EXECUTION)
        }
    }
}
