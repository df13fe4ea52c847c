/*
 * Gathers device, network, location and traffic data behind one process-wide singleton. The first
 * call to init stores the supplied collectors, groups six of them into a list, and starts a
 * permission observer. It then launches a first pass of collection on a background IO scope. The
 * getters forward directly to their collectors. Any getter, collectAll or stopAll called before
 * init throws UninitializedPropertyAccessException, because the fields are lateinit.
 */
package sdk.network.data.manager

import android.content.Context
import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import sdk.data.model.ConnectivityInfo
import sdk.data.model.location.LocationSnapshot
import sdk.data.model.mobile.MobileSnapshot
import sdk.data.model.systemInfo.SystemInfo
import sdk.data.model.traffic.TrafficSnapshot
import sdk.data.model.voice.VoiceCallSnapshot
import sdk.data.model.wifi.WiFiSnapshot
import sdk.network.BaseStateTracker
import sdk.network.CoverageRecorder
import sdk.network.NetworkCollectorState
import sdk.network.PermissionObserver
import sdk.network.PermissionsHelper
import sdk.network.StandbyBuckets
import sdk.network.SystemInfoCollector
import sdk.network.repository.collectors.connectivity.ConnectivityCollector
import sdk.network.repository.collectors.location.LocationCollector
import sdk.network.repository.collectors.mobile.MobileCollector
import sdk.network.repository.collectors.wifi.WiFiCollector

/**
 * Central facade for all data‑collection components inside the SDK.
 */
internal object CollectionManager {

    private const val TAG = "CollectionManager"
    /**
     * Holds the collectors that collectAll and stopAll walk through. The permission and usage
     * collectors are stored as fields but never added here.
     */
    private lateinit var collectorList: List<BaseStateTracker>

    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others started on
     * this scope. An example is a permission-reset job that throws.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var appContext: Context

    // ────────────────────────────── Collectors ──────────────────────────────

    lateinit var systemInfoCollector: SystemInfoCollector
    lateinit var connectivityCollector: ConnectivityCollector
    lateinit var mobileCollector: MobileCollector
    lateinit var coverageCollector: CoverageRecorder
    lateinit var locationCollector: LocationCollector
    lateinit var wiFiCollector: WiFiCollector
    lateinit var usageCollector: StandbyBuckets
    lateinit var trafficCollector: NetworkCollectorState
    lateinit var permissionCollector: PermissionsHelper

    // ───────────────────────────────── Getters ──────────────────────────────

    fun collectSystemInfo(): SystemInfo = systemInfoCollector.getSystemInfo()

    /**
     * Reads a property instead of calling a method, so it returns whatever value the connectivity
     * collector currently holds.
     */
    fun getConnectivityInfo(): ConnectivityInfo = connectivityCollector.currentConnectivityInfo

    fun collectMobileSnapshot(): MobileSnapshot = mobileCollector.getMobileSnapshot()

    fun getLastLocationSnapshot(): LocationSnapshot? = locationCollector.getLocationSnapshot()

    fun collectWiFiInfo(): WiFiSnapshot? = wiFiCollector.getWiFiSnapshot()

    /**
     * Always returns null, since no voice collector is stored.
     */
    fun collectVoiceSnapshot(): VoiceCallSnapshot? = null

    fun collectTrafficSnapshot(): TrafficSnapshot = trafficCollector.getTrafficSnapshot()



    // ─────────────────────────────── life‑cycle ─────────────────────────────

    private val done = AtomicBoolean(false)

    /**
     * Only the first call assigns anything. Later calls return the same object and ignore their
     * arguments.
     */
    internal fun init(
        appContext: Context,
        systemInfoCollector: SystemInfoCollector,
        wiFiCollector: WiFiCollector,
        mobileCollector: MobileCollector,
        connectivityCollector: ConnectivityCollector,
        locationCollector: LocationCollector,
        trafficCollector: NetworkCollectorState,
        permissionCollector: PermissionsHelper,
        usageCollector: StandbyBuckets
    ): CollectionManager = this.apply {

        // The flag flips before any field is assigned. A second concurrent caller therefore
        // returns at once, even while the first caller is still filling the fields.
        if (!(done.compareAndSet(false, true))) return this

        this.appContext = appContext

        this.systemInfoCollector = systemInfoCollector
        this.wiFiCollector = wiFiCollector
        this.mobileCollector = mobileCollector
        this.connectivityCollector = connectivityCollector
        this.locationCollector = locationCollector
        this.trafficCollector = trafficCollector
        this.permissionCollector = permissionCollector
        this.usageCollector = usageCollector


        // Collectors handled by collectAll() and stopAll()
        collectorList = listOf(
            systemInfoCollector,
            wiFiCollector,
            mobileCollector,
            connectivityCollector,
            locationCollector,
            trafficCollector
        )

        // Watch permission changes
        PermissionObserver(appContext).observe { permission, isDenied ->
            scope.launch {
                // Each permission callback launches its own coroutine, so several resets can run
                // at the same time on the IO pool.
                resetCollectorsOnPermissionChanged(permission, isDenied)
            }
        }

        // Start collecting data from all collectors
        scope.launch {
            // Collection runs asynchronously, so init returns before any collector has produced
            // data.
            collectAll()
        }

    }


    /**
     * Walks the list in order and awaits each collect before starting the next. If one collector
     * throws, the remaining collectors in the list are skipped for that pass.
     */
    suspend fun collectAll() {
        collectorList.forEach {

            val result = it.collect()

            Objects.toString(it)
            Objects.toString(result)
        }
    }

    /**
     * Stops only the six listed collectors, synchronously and on the caller's thread.
     */
    internal fun stopAll() {
        collectorList.forEach { it.stop() }
    }


}
