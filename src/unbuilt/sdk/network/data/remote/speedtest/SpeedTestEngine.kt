package sdk.network.data.remote.speedtest

import androidx.annotation.Keep
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.HostnameVerifier
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sdk.data.SpeedTestSample
import sdk.data.enums.MeasurementType
import sdk.data.enums.StandbyBucket
import sdk.data.enums.TestOrigin
import sdk.data.model.ConnectivityType
import sdk.data.model.location.LocationSnapshot
import sdk.data.model.mobile.MobileSnapshot
import sdk.data.model.network.NetworkInfo
import sdk.data.model.test.MeasurementPoint
import sdk.data.model.test.SpeedTestResult
import sdk.data.model.wifi.WiFiSnapshot
import sdk.network.DatabaseHelper
import sdk.network.NetworkRegistrar
import sdk.network.PermissionsHelper
import sdk.network.SpeedTestRunCoroutine
import sdk.network.StandbyBuckets
import sdk.network.SystemInfoCollector
import sdk.network.TrueTimeProvider
import sdk.network.data.manager.CollectionManager
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.data.remote.network.HiveApi
import sdk.network.data.remote.ping.PingClient
import sdk.network.repository.collectors.location.LocationCollector

/**
 * Main engine for executing network speed tests.
 *
 * This class orchestrates the speed test lifecycle including latency measurement,
 * download/upload throughput testing and database persistence.
 *
 * Test phases:
 * 1. **Latency Phase**: Measure server ping and jitter
 * 2. **Download Phase**: Parallel download throughput test with dynamic thread scaling
 * 3. **Upload Phase**: Parallel upload throughput test with dynamic thread scaling
 * 4. **Persistence**: Save results to local database
 *
 * @property identityManager Provides unique SDK instance identification
 * @property dbHelper Handles local measurement storage
 * @property collectionManager Data collection manager
 * @property hiveApi Remote API client
 * @property usageCollector Collects app standby bucket information
 * @property permissionCollector Tracks granted system permissions
 * @property trueTimeCollector Provides accurate timestamps
 * @property systemInfoCollector Gathers device and system information
 * @property locationCollector Collects location snapshots during tests
 */
@Keep
class SpeedTestEngine(
    private val identityManager: NetworkRegistrar,
    private val dbHelper : DatabaseHelper,
    val collectionManager: CollectionManager,
    private val hiveApi: HiveApi,
    val usageCollector: StandbyBuckets,
    private val permissionCollector: PermissionsHelper,
    private val trueTimeCollector: TrueTimeProvider,
    private val systemInfoCollector: SystemInfoCollector,
    val locationCollector: LocationCollector
) {

    /**
     * The throughput loop reads this on every poll, so it must be set while a test is running.
     */
    var activeTestJob: Job? = null
    var currentListener: SpeedTestListener? = null

    /**
     * Applies standard headers and timeouts to HTTP connections.
     *
     * Configures standard request headers (Host, User-Agent, Connection, Cache-Control)
     * and connect/read timeouts.
     *
     * @param connection HTTP connection to configure
     * @param hostHeader HTTP Host header
     */
    private fun applyStandardConfiguration(connection: HttpURLConnection, hostHeader: String) {
        connection.setRequestProperty("Host", hostHeader)
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36")
        connection.setRequestProperty("Connection", "keep-alive")
        connection.setRequestProperty("Cache-Control", "no-cache")
        // These timeouts also bound how far a blocked worker can run past its deadline.
        connection.connectTimeout = 5000
        connection.readTimeout = 5000

    }

    /**
     * Determines thread count based on current throughput.
     *
     * Implements dynamic thread scaling: higher speeds warrant more parallel threads
     * to saturate available bandwidth.
     *
     * @param currentBps Current measured throughput
     * @param currentThreads Current active thread count
     * @param config Speed test configuration with threshold parameters
     * @return Recommended thread count
     */
    fun calculateThreadTarget(currentBps: Long, currentThreads: Int, config: SpeedTestConfig): Int {
        return when {
            // Jumps straight to 16 above the high threshold, or to 8 above the medium one. It
            // never returns fewer threads than currentThreads.
            currentBps > config.thresholdHighBps && currentThreads < config.maxThreadCount -> 16
            currentBps > config.thresholdMediumBps && currentThreads < 8 -> 8
            else -> currentThreads
        }
    }

    /**
     * Calculates trimmed mean of throughput values by discarding low outliers.
     *
     * Removes the lowest 10% of the sorted dataset to exclude anomalous measurements.
     * Returns simple average for datasets with fewer than 5 samples.
     *
     * @param slices Raw throughput measurements
     * @return Trimmed mean value
     */
    fun calculateTrimmedMean(slices: List<Long>): Long {
        // With fewer than 5 samples nothing is trimmed. An empty list averages to NaN, which
        // toLong turns into 0.
        if (slices.size < 5) return slices.average().toLong()
        val sorted = slices.sorted()
        // Example: 10 samples give trimCount 1, so only the single lowest value is dropped. Below
        // 10 samples, trimCount is 0.
        val trimCount = (sorted.size * 0.1).toInt()
        val trimmed = sorted.subList(trimCount, sorted.size)
        return trimmed.average().toLong()
    }

    /**
     * Worker function for download throughput testing.
     *
     * Downloads data from specified URL while measuring throughput.
     * Continuously reads until deadline is reached.
     * The server certificate is verified against the Host header.
     *
     * @param urlStr Target URL for download
     * @param hostHeader HTTP Host header
     * @param deadlineMs Deadline timestamp in milliseconds
     * @param counter Thread-safe counter for total bytes downloaded
     * @param config Speed test configuration with buffer size parameter
     */
    fun downloadWorker(urlStr: String, hostHeader: String, deadlineMs: Long, counter: AtomicLong, config: SpeedTestConfig) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlStr)
            connection = url.openConnection() as HttpURLConnection

            if (connection is HttpsURLConnection) {
                // The certificate is matched against hostHeader, not the URL's host. This lets
                // urlStr use an address while the TLS name check still applies to the Host name.
                connection.hostnameVerifier = HostnameVerifier { _, session ->
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(hostHeader, session)
                }
            }

            applyStandardConfiguration(connection, hostHeader)
            connection.setRequestProperty("Accept", "*/*")
            connection.inputStream.use { input ->
                val buffer = ByteArray(config.bufferSize)
                // The deadline is checked only between reads. A stalled read can overrun it by up
                // to the 5000 ms read timeout.
                while (System.currentTimeMillis() < deadlineMs) {
                    val bytesRead = input.read(buffer)
                    // End of stream ends this worker early. The bytes already counted remain in
                    // counter.
                    if (bytesRead == -1) break
                    counter.addAndGet(bytesRead.toLong())
                }
            }
        } catch (e: Exception) {
            e.message
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Pre-allocated buffer of random bytes for upload worker reuse.
     */
    private val randomUploadBuffer: ByteArray by lazy {
        // Built once and then only read, so all upload workers share the same 1 MiB buffer.
        ByteArray(1024 * 1024).apply { Random.nextBytes(this) }
    }

    /**
     * Worker function for upload throughput testing.
     *
     * Uploads data to specified URL while measuring throughput.
     * Sends data in chunks until deadline is reached.
     * The server certificate is verified against the Host header.
     *
     * @param urlStr Target URL for upload
     * @param hostHeader HTTP Host header
     * @param deadlineMs Deadline timestamp in milliseconds
     * @param counter Thread-safe counter for total bytes uploaded
     * @param config Speed test configuration with buffer size parameter
     */
    fun uploadWorker(urlStr: String, hostHeader: String, deadlineMs: Long, counter: AtomicLong, config: SpeedTestConfig) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlStr)
            connection = url.openConnection() as HttpURLConnection

            if (connection is HttpsURLConnection) {
                connection.hostnameVerifier = HostnameVerifier { _, session ->
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(hostHeader, session)
                }
            }

            connection.doOutput = true
            connection.requestMethod = "POST"
            // The fixed 1 GiB length makes HttpURLConnection stream each write instead of holding
            // the whole body in memory. The loop stops on the deadline, normally long before this
            // length is reached.
            connection.setFixedLengthStreamingMode(1024 * 1024 * 1024)
            applyStandardConfiguration(connection, hostHeader)
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.outputStream.use { output ->
                val buffer = randomUploadBuffer
                var offset = 0
                while (System.currentTimeMillis() < deadlineMs) {
                    output.write(buffer, offset, config.bufferSize)
                    counter.addAndGet(config.bufferSize.toLong())
                    // Keeps offset + bufferSize within the 1 MiB buffer. Example with bufferSize
                    // 65536: the modulus is 983040, so offsets run 0, 65536 … 917504 and then wrap
                    // to 0. config.bufferSize must stay below 1 MiB; equal to it, the modulus is
                    // zero.
                    offset = (offset + config.bufferSize) % (buffer.size - config.bufferSize)
                }
                output.flush()
            }
        } catch (e: Exception) {
            e.message
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Measures network latency using PingClient on port 443.
     *
     * Performs 5 attempts against the target host and returns average RTT and jitter.
     *
     * @param host Target hostname or IP address
     * @return Pair of (latency in milliseconds, jitter in milliseconds), or (-1, 0) on failure
     */
    fun measureLatency(host: String): Pair<Long, Long> {
        val client = PingClient()
        // Connects to port 443 with 5 attempts.
        val results = client.pingAll(listOf(host), 443, 5, 2000)
        val result = results.firstOrNull()
        return if (result != null && result.success) {
            result.avgMs to result.jitterMs
        } else {
            result?.error
            -1L to 0L
        }
    }

    /**
     * Persists a finished speed test to the local database.
     *
     * Builds a SpeedTestSample from the result, the connectivity snapshots and
     * device information, and saves it. Any failure is ignored.
     *
     * @param result SpeedTestResult with measured metrics
     * @param ispNetworkInfo Network identification snapshot
     * @param connectivityTypeStart Connectivity at test start
     * @param connectivityTypeEnd Connectivity at test end
     * @param wiFiSnapshotStart WiFi state at test start
     * @param wiFiSnapshotEnd WiFi state at test end
     * @param mobileSnapshotStart Mobile connectivity at test start
     * @param mobileSnapshotEnd Mobile connectivity at test end
     * @param origin Test origin (FOREGROUND, BACKGROUND, etc.)
     * @param standbyBucket Current app standby bucket state
     * @param locationSnapshot Location at test start
     */
    suspend fun persistResult(
        result: SpeedTestResult,
        ispNetworkInfo: NetworkInfo,
        connectivityTypeStart: ConnectivityType,
        connectivityTypeEnd: ConnectivityType,
        wiFiSnapshotStart: WiFiSnapshot,
        wiFiSnapshotEnd: WiFiSnapshot,
        mobileSnapshotStart: MobileSnapshot,
        mobileSnapshotEnd: MobileSnapshot,
        origin: TestOrigin,
        standbyBucket: StandbyBucket,
        locationSnapshot: LocationSnapshot?
    ) {
        try {
            val trueTime = trueTimeCollector.getTrueTime()
            val instanceId = identityManager.getInstanceId()
            val permissions = permissionCollector.getGrantedPermissions()
            val systemInfo = systemInfoCollector.getSystemInfo()
            val appInfo = systemInfoCollector.getAppInfo().appPackageName


            val speedTestSample = SpeedTestSample(
                measureTimestamp = trueTime,
                instanceId = instanceId,
                appBucket = standbyBucket,
                permissionsSnapshot = permissions,
                packageName = appInfo,
                system = systemInfo,
                testResult = result,
                networkInfo = ispNetworkInfo,
                layer7StartClass = connectivityTypeStart,
                layer7EndClass = connectivityTypeEnd,
                wifiStart = wiFiSnapshotStart,
                wifiEnd = wiFiSnapshotEnd,
                mobileStart = mobileSnapshotStart,
                mobileEnd = mobileSnapshotEnd,
                locationStart = locationSnapshot,
                origin = origin
            )

            // If anything above throws, nothing is saved and the caller is not told.
            dbHelper.saveMeasurement(MeasurementType.SPEED_TEST, speedTestSample)



        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Executes parallel throughput test with dynamic thread scaling.
     *
     * Initializes configured number of worker threads for download or upload,
     * polls byte counters at regular intervals, calculates per-second throughput,
     * detects high-speed conditions to scale up threads, reports progress via
     * measurement points, and respects timeout deadline.
     *
     * @param isDownload True for download test, false for upload test
     * @param targetUrl Target URL for throughput measurement
     * @param hostHeader HTTP Host header
     * @param config Speed test configuration
     * @param listener Progress callback (may be null)
     * @return Pair of (average throughput, list of measurement points)
     */
    suspend fun runThroughputPhase(
        isDownload: Boolean,
        targetUrl: String,
        hostHeader: String,
        config: SpeedTestConfig,
        listener: SpeedTestListener?
    ): Pair<Long, List<MeasurementPoint>> = coroutineScope {
        val totalBytes = AtomicLong(0)
        val startTime = System.currentTimeMillis()
        // Every worker and the polling loop share this same deadline.
        val deadline = startTime + config.maxDurationMs
        val intervals = mutableListOf<MeasurementPoint>()
        var threadCount = config.initialThreadCount
        val speedSamples = mutableListOf<Long>()

        // assert runs only when JVM assertions are enabled, so these preconditions are normally
        // not checked at run time.
        assert(threadCount <= config.maxThreadCount)
        assert(threadCount >= 1)
        assert(config.thresholdHighBps > config.thresholdMediumBps)

        // One coroutine is launched for every possible thread. Each one checks threadCount when it
        // starts, and those at or above it cancel themselves until a scale-up starts them again.
        val workers = (0 until config.maxThreadCount).map { index ->
            launch(Dispatchers.IO) {
                if (index < threadCount) {
                    if (isDownload) downloadWorker(targetUrl, hostHeader, deadline, totalBytes, config)
                    else uploadWorker(targetUrl, hostHeader, deadline, totalBytes, config)
                } else {
                    cancel()
                }
            }
        }.toMutableList()

        var lastBytes = 0L
        var lastTimeObj = startTime
        var lastSecondBytes = 0L

        // The loop runs only while activeTestJob is set and active. If it is null at the start, no
        // samples are taken, and reset() ends the loop early.
        while (System.currentTimeMillis() < deadline && activeTestJob?.isActive == true) {
            // Polls every five measurement intervals, not every interval.
            delay(config.measurementIntervalMs.toLong() * 5)
            val now = System.currentTimeMillis()
            val current = totalBytes.get()

            val intervalBytes = current - lastBytes
            // Bits per second over the last poll. Example: 1,250,000 bytes in 500 ms gives
            // 20,000,000. The time difference is positive only while measurementIntervalMs is
            // positive.
            val bps = (intervalBytes * 8 * 1000) / (now - lastTimeObj)

            speedSamples.add(bps)
            // Keeps a sliding window of the 10 most recent samples.
            if (speedSamples.size > 10) speedSamples.removeAt(0)
            val runningAvgBps = calculateTrimmedMean(speedSamples)

            val elapsedTotalMs = now - startTime
            val secondIndex = (elapsedTotalMs / 1000).toInt()

            // The first poll in a given second creates that second's point and notifies the
            // listener. Later polls in the same second only refresh its rate.
            if (intervals.size > secondIndex) {
                val existing = intervals[secondIndex]
                intervals[secondIndex] = existing.copy(bytesPerSecond = runningAvgBps / 8)
            } else {
                val point = MeasurementPoint(
                    secondIndex = secondIndex,
                    bytesPerSecond = runningAvgBps / 8,
                    bytesInBucket = current - lastSecondBytes,
                    connectionCount = threadCount
                )
                intervals.add(point)
                listener?.onMeasurementPoint(point)
                // Marks where the next second's bytesInBucket starts counting from.
                lastSecondBytes = current
            }

            val targetThreads = calculateThreadTarget(runningAvgBps, threadCount, config)
            // The thread count only ever rises during a phase; the added workers start now.
            if (targetThreads > threadCount) {
                for (index in threadCount until minOf(targetThreads, workers.size)) {
                    workers[index] = launch(Dispatchers.IO) {
                        if (isDownload) downloadWorker(targetUrl, hostHeader, deadline, totalBytes, config)
                        else uploadWorker(targetUrl, hostHeader, deadline, totalBytes, config)
                    }
                }
                threadCount = targetThreads
            }

            lastBytes = current
            lastTimeObj = now
            // This can slightly exceed 1.0 on the last poll, because the delay may overrun the
            // deadline.
            listener?.onProgress((elapsedTotalMs).toFloat() / config.maxDurationMs.toFloat())
        }

        // coroutineScope still waits for every worker to return. The workers end by their own
        // deadline checks, because cancel does not interrupt blocking stream I/O.
        workers.forEach { it.cancel() }
        val finalTotal = totalBytes.get()
        val finalTime = System.currentTimeMillis()
        val finalDurationMs = finalTime - startTime
        // The average covers the whole phase, ramp-up included. Example: 125,000,000 bytes in
        // 10,000 ms gives 100,000,000 bps. A zero duration returns 0.
        val finalBps = if (finalDurationMs > 0) (finalTotal * 8 * 1000) / finalDurationMs else 0L
        Pair(finalBps, intervals)
    }

    /**
     * Executes speed test using RemoteConfig speed test configuration.
     *
     * Retrieves speed test configuration from RemoteConfig object,
     * executes full test with FOREGROUND origin.
     *
     * @param listener Progress callback for real-time feedback (may be null)
     * @return SpeedTestResult with all measured metrics
     * @throws IllegalStateException if no SpeedTestConfig is available
     */
    suspend fun runFullTest(listener: SpeedTestListener? = null): SpeedTestResult? {
        // A missing config fails loudly instead of returning null.
        val remoteConfig = RemoteConfig.config
            ?: throw IllegalStateException("SpeedTestConfig is not available. Ensure RemoteConfig has been fetched.")
        val speedTestConfig = remoteConfig.speedTestConfig
            ?: throw IllegalStateException("SpeedTestConfig is not available. Ensure RemoteConfig has been fetched.")
        return internalRunFullTest(speedTestConfig, TestOrigin.FOREGROUND, listener)
    }

    /**
     * Executes speed test with specified configuration and origin.
     *
     * Delegates to internalRunFullTest.
     *
     * @param config Speed test configuration parameters
     * @param origin Test initiation origin (FOREGROUND, BACKGROUND, etc.)
     * @param listener Progress callback for real-time feedback (may be null)
     * @return SpeedTestResult with all measured metrics
     */
    internal suspend fun runFullTest(
        config: SpeedTestConfig,
        origin : TestOrigin,
        listener: SpeedTestListener? = null
    ): SpeedTestResult? {
        return internalRunFullTest(config, origin, listener)
    }

    /**
     * Runs the full speed test sequence on the IO dispatcher.
     *
     * @param config Speed test configuration parameters
     * @param origin Test initiation origin (FOREGROUND, BACKGROUND, etc.)
     * @param listener Progress callback for real-time feedback (may be null)
     * @return SpeedTestResult with all measured metrics
     */
    private suspend fun internalRunFullTest(
        config: SpeedTestConfig,
        origin : TestOrigin,
        listener: SpeedTestListener? = null
    ): SpeedTestResult? = withContext(Dispatchers.IO) {
        SpeedTestRunCoroutine(
            engine = this@SpeedTestEngine,
            config = config,
            origin = origin,
            listener = listener
        ).run()
    }

    /**
     * Cancels any active speed test operation.
     *
     * Cancels running coroutine job and notifies listener of IDLE phase.
     */
    fun reset() {
        try {
            // The listener is still told IDLE and cleared even if cancel throws.
            activeTestJob?.cancel()
            activeTestJob = null
        } catch (e: Exception) {
            // Cancellation failures are ignored; the listener is still reset below.
        } finally {
            currentListener?.onPhaseChanged(SpeedTestPhase.IDLE)
            // Cleared after the IDLE callback so that callback still reaches the old listener.
            currentListener = null
        }
    }

    companion object {
        /**
         * Volatile so that a value set on one thread is seen by the others.
         */
        @Volatile
        var instance: SpeedTestEngine? = null
    }


}
