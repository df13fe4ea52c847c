/*
 * Runs a timed download or upload throughput test. Worker coroutines on the IO dispatcher add
 * transferred bytes to one shared counter until a common end time. Meanwhile a sampling loop reads
 * that counter each update interval, smooths the bit rate over a sliding window, reports progress,
 * records measurement points and launches extra workers when the engine's thread target rises.
 */
package sdk.network

import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import sdk.data.model.test.MeasurementPoint
import sdk.network.data.remote.speedtest.SpeedTestConfig
import sdk.network.data.remote.speedtest.SpeedTestEngine
import sdk.network.data.remote.speedtest.SpeedTestListener

class SpeedTestMeasurementJob(
    private val engine: SpeedTestEngine,
    private val isDownload: Boolean,
    private val serverUrl: String,
    private val payloadUrl: String,
    private val config: SpeedTestConfig,
    private val listener: SpeedTestListener?
) {
    /**
     * Returns the trimmed mean of the final sample window together with all recorded points; as an
     * extension on the caller's scope, workers launch as that scope's children and joinAll waits
     * for every one.
     */
    suspend fun CoroutineScope.measure(): Pair<Long, List<MeasurementPoint>> {
        val bytesCounter = AtomicLong(0L)
        val startTime = System.currentTimeMillis()
        // Only uploads get a warm-up, and it also extends endTime so the sampled period still
        // spans durationMs after warm-up.
        val warmUp = if (isDownload) 0L else config.warmUpMs
        val endTime = startTime + config.durationMs + warmUp

        var currentThreads = config.initialThreadCount
        val measurements = Collections.synchronizedList(mutableListOf<MeasurementPoint>())
        val workers = mutableListOf<Job>()
        val samples = mutableListOf<Long>()

        // Keeps about two seconds of samples, e.g. 250 ms updates give 8; intervals above 2000 ms
        // divide to 0 and are raised to 1.
        val windowSize = (2000 / config.updateIntervalMs).toInt().coerceAtLeast(1)

        repeat(currentThreads) {
            workers.add(launch(Dispatchers.IO) {
                if (isDownload) engine.downloadWorker(serverUrl, payloadUrl, endTime, bytesCounter, config)
                else engine.uploadWorker(serverUrl, payloadUrl, endTime, bytesCounter, config)
            })
        }

        if (warmUp > 0) delay(warmUp)

        // Counter baselines are read after warm-up, so bytes moved during warm-up never enter a
        // sample.
        var lastTime = System.currentTimeMillis()
        var lastBytes = bytesCounter.get()
        var windowStart = lastTime

        val remWarmup = endTime - System.currentTimeMillis()
        if (remWarmup > 0) {
            delay(minOf(remWarmup, config.updateIntervalMs))

            while (true) {
                val now = System.currentTimeMillis()
                val b = bytesCounter.get()
                // e.g. 1,250,000 new bytes over 0.5 s give 8 * 1,250,000 / 0.5 = 20,000,000 bps.
                val dtWindow = (now - windowStart) / 1000.0
                val db = b - lastBytes

                if (dtWindow > 0) {
                    // Instantaneous throughput in bits per second
                    val instBps = 8 * db / dtWindow
                    samples.add(instBps.toLong())
                    if (samples.size > windowSize) samples.removeAt(0)

                    val meanBps = engine.calculateTrimmedMean(samples)
                    // lastTime is never advanced, so progress is time since warm-up divided by
                    // durationMs, clamped to 0..1.
                    val progress = (now - lastTime).toFloat() / config.durationMs.toFloat()
                    if (isDownload) listener?.onDownloadProgress(meanBps, progress.coerceIn(0f, 1f))
                    else listener?.onUploadProgress(meanBps, progress.coerceIn(0f, 1f))

                    measurements.add(MeasurementPoint(now - startTime, meanBps, currentThreads))

                    // Workers are only ever added, never stopped early; new ones share the same
                    // endTime and byte counter.
                    val newTarget = engine.calculateThreadTarget(meanBps, currentThreads, config)
                    if (newTarget > currentThreads) {
                        repeat(newTarget - currentThreads) {
                            workers.add(launch(Dispatchers.IO) {
                                if (isDownload) engine.downloadWorker(serverUrl, payloadUrl, endTime, bytesCounter, config)
                                else engine.uploadWorker(serverUrl, payloadUrl, endTime, bytesCounter, config)
                            })
                        }
                        currentThreads = newTarget
                    }
                }

                // Baselines move on every pass, even when dtWindow is zero, so each sample covers
                // only the latest interval.
                windowStart = now
                lastBytes = b
                val rem = endTime - System.currentTimeMillis()
                if (rem <= 0) break
                delay(minOf(rem, config.updateIntervalMs))
            }
        }

        workers.joinAll()
        return engine.calculateTrimmedMean(samples) to measurements
    }
}
