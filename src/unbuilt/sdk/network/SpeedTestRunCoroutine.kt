/*
 * Runs one speed test as a suspend call. It checks the location, reads remote privacy settings,
 * snapshots connectivity, Wi-Fi and mobile state, then resolves the download host, measures
 * latency, download and upload through the engine, and snapshots the state again. Progress reaches
 * the optional listener as phase changes. A mock location or failed latency returns a result with
 * latency -1, any other exception returns latency and jitter -1, a change of connection type
 * returns null, and cancellation is rethrown.
 */
package sdk.network

import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import sdk.data.enums.TestOrigin
import sdk.data.model.ConnectivityInfo
import sdk.data.model.ConnectivityType
import sdk.data.model.network.NetworkInfo
import sdk.data.model.test.SpeedTestResult
import sdk.network.data.remote.config.RemoteConfig
import sdk.network.data.remote.doh.DnsOverHttpClient
import sdk.network.data.remote.model.PrivacyConfig
import sdk.network.data.remote.network.HiveApi
import sdk.network.data.remote.speedtest.SpeedTestConfig
import sdk.network.data.remote.speedtest.SpeedTestEngine
import sdk.network.data.remote.speedtest.SpeedTestListener
import sdk.network.data.remote.speedtest.SpeedTestPhase

/**
 * Each run writes activeTestJob and currentListener on the shared engine, so two runs on one
 * engine overwrite each other's values.
 */
class SpeedTestRunCoroutine(
    private val engine: SpeedTestEngine,
    private val config: SpeedTestConfig,
    private val origin: TestOrigin,
    private val listener: SpeedTestListener?
) {

    private fun logMessage(msg: String?) {}

    suspend fun run(): SpeedTestResult? {
        // The job and listener are stored on the engine for the run; the finally block at the end
        // resets both to null, however the run ends.
        engine.activeTestJob = coroutineContext[Job]
        engine.currentListener = listener

        try {
            listener?.onPhaseChanged(SpeedTestPhase.IDLE)

            val loc1 = engine.locationCollector.getLocationSnapshot()
            // A mock location ends the run before any network traffic, and the listener sees no
            // phase after IDLE.
            if (loc1?.isMock == true) {
                return SpeedTestResult(-1L, 0L, 0L, 0L, false, emptyList(), emptyList())
            }

            val dto = RemoteConfig.getConfig()
            // Without a remote config, a default PrivacyConfig decides how the IP is masked.
            val privacy = dto?.privacyConfig ?: PrivacyConfig()

            // A failure while reading connectivity counts as NONE, so the start/end type
            // comparison further down still has a value.
            val connStart = try {
                engine.collectionManager.connectivityInfo
            } catch (_: Exception) {
                ConnectivityInfo(ConnectivityType.NONE)
            }
            val wifiStart = engine.collectionManager.collectWiFiInfo()
            val mobileStart = engine.collectionManager.collectMobileSnapshot()

            var ipInfo: NetworkInfo? = null
            // Network info is fetched only on Wi-Fi; on other types, or when the call fails,
            // ipInfo stays null.
            if (connStart.type == ConnectivityType.WIFI) {
                val res = HiveApi.getNetworkInfo()
                res.exceptionOrNull()?.let { logMessage(it.message) }
                val net = res.getOrNull()
                if (net != null) {
                    ipInfo = IpMasker.maskIpAddress(net, privacy)
                }
            }

            return try {
                // A malformed URL in the config throws here and is caught by the general Exception
                // handler below.
                val downloadBaseUrl = URL(config.downloadUrl)
                val uploadBaseUrl = URL(config.uploadUrl)
                val downloadHost = downloadBaseUrl.host

                val dnsLookup = DnsOverHttpClient()
                // The DNS lookup runs on the IO dispatcher, and its result is only carried into
                // the result object.
                val dnsRes = withContext(Dispatchers.IO) {
                    DnsResolveCoroutine(dnsLookup, downloadHost).run()
                }

                // ensureActive throws if the job was cancelled, so a stopped test ends between
                // phases instead of starting the next one.
                coroutineContext.ensureActive()
                listener?.onPhaseChanged(SpeedTestPhase.LATENCY)
                val (latencyMs, jitterMs) = engine.measureLatency(config.latencyHost)
                val latMs = latencyMs.toLong()
                val jitMs = jitterMs.toLong()

                // -1 from measureLatency marks failure; toLong drops any fraction, so 23.8 becomes
                // 23.
                if (latMs == -1L) {
                    listener?.onPhaseChanged(SpeedTestPhase.ERROR)
                    return SpeedTestResult(-1L, 0L, 0L, 0L, false, emptyList(), emptyList())
                }

                coroutineContext.ensureActive()
                listener?.onPhaseChanged(SpeedTestPhase.DOWNLOAD)
                val (dlSpeedVal, dlUsage) = engine.runThroughputPhase(true, config.downloadUrl, downloadHost, config, listener)
                val dlSpeedMbps = dlSpeedVal.toLong()

                coroutineContext.ensureActive()
                listener?.onPhaseChanged(SpeedTestPhase.UPLOAD)
                // Upload uses its own URL's host, while download reuses the host already resolved
                // by DNS.
                val (ulSpeedVal, ulUsage) = engine.runThroughputPhase(false, config.uploadUrl, uploadBaseUrl.host, config, listener)
                val ulSpeedMbps = ulSpeedVal.toLong()

                val connEnd = try {
                    engine.collectionManager.connectivityInfo
                } catch (_: Exception) {
                    ConnectivityInfo(ConnectivityType.NONE)
                }
                val wifiEnd = engine.collectionManager.collectWiFiInfo()
                val mobileEnd = engine.collectionManager.collectMobileSnapshot()
                val bucketVal = StandbyBuckets.getStandbyBucket()

                val resultObj = SpeedTestResult(
                    latMs,
                    jitMs,
                    dlSpeedMbps,
                    ulSpeedMbps,
                    true,
                    dlUsage,
                    ulUsage,
                    dnsRes
                )

                // Only persist and report when the connection type stayed the same during the test
                if (connStart.type == connEnd.type) {
                    engine.persistResult(
                        resultObj, ipInfo, connStart.type, connEnd.type,
                        wifiStart, wifiEnd, mobileStart, mobileEnd,
                        origin, bucketVal, loc1
                    )
                    listener?.onPhaseChanged(SpeedTestPhase.COMPLETED)
                    listener?.onTestFinished(resultObj)
                    return resultObj
                } else {
                    // A change in connection type during the test leaves nothing persisted, and
                    // the listener gets no final phase.
                    return null
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // This path sends no ERROR phase to the listener, unlike a latency failure.
                return SpeedTestResult(-1L, -1L, 0L, 0L, false, emptyList(), emptyList())
            }
        } finally {
            engine.activeTestJob = null
            engine.currentListener = null
        }
    }
}
