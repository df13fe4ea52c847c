/*
 * Turns Android location fixes into LocationSnapshot records and fans them out to registered
 * listeners. start checks permission and subscribes to every enabled provider on the main thread.
 * Each fix that reaches the nested listener launches a coroutine on an IO scope. That coroutine
 * stamps the snapshot with true time, computes its age, reads the mock flag and looks up a
 * containing geofence from GeofenceIndex. Failures during registration or building go to each
 * listener's onDataCollectionError instead of being thrown.
 */
package sdk.network

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build.VERSION.SDK_INT
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sdk.data.model.location.LocationSnapshot

class LocationSnapshotFactory(private val context: Context) {

    /**
     * SupervisorJob keeps one failed fix coroutine from cancelling the scope and the coroutines
     * launched after it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        @Volatile
        private var instance: LocationSnapshotFactory? = null
    }

    /**
     * Called once per fix and returns at once with the launched job. Fixes may therefore be
     * processed concurrently, and listeners can see them out of arrival order.
     */
    fun invoke(location: Location): Job {
        return this.scope.launch {
            onLocationUpdate(location)
        }
    }

    private val trueTimeCollector = Dependencies.createTrueTimeCollector(context)

    private val locationCache = GeofenceIndex(context)

    /**
     * The copy-on-write list lets IO coroutines iterate while other threads add or remove
     * listeners, without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<OnDataCollectedListener<LocationSnapshot>>()
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val locationListener = LocationListener(this)

    suspend fun start(): CollectResult {
        if (LocationPermissionChecker.getLocationPermission(context) == LocationPermission.NONE) {
            return CollectResult.MISSING_PERMISSIONS
        }
        // requestLocationUpdates without a Looper argument delivers updates on the calling
        // thread's Looper, so registration switches to the main thread, which has one.
        withContext(Dispatchers.Main) {
            try {
                val providers = locationManager.getProviders(true)
                providers.forEach {
                    // A minimum time and distance of zero ask each provider for every fix it
                    // produces.
                    locationManager.requestLocationUpdates(
                        it,
                        0L,
                        0f,
                        locationListener
                    )
                }
            } catch (e: SecurityException) {
                // Errors reach only the listeners, so start still returns STARTED after a failed
                // registration.
                listeners.forEach { listener ->
                    listener.onDataCollectionError(Exception(e.localizedMessage))
                }
            } catch (e: Exception) {
                listeners.forEach { listener ->
                    listener.onDataCollectionError(e)
                }
            }
        }
        return CollectResult.STARTED
    }

    /** Location updates end here; start registers them again. */
    fun stop() {
        locationManager.removeUpdates(locationListener)
    }

    fun addListener(listener: OnDataCollectedListener<LocationSnapshot>) {
        listeners.add(listener)
    }

    fun removeListener(listener: OnDataCollectedListener<LocationSnapshot>) {
        listeners.remove(listener)
    }

    class LocationListener(private val factory: LocationSnapshotFactory) : android.location.LocationListener {
        override fun onLocationChanged(location: Location) {
            factory.invoke(location)
        }
    }

    private suspend fun onLocationUpdate(location: Location) {
        try {
            val out = buildSnapshot(location)

            listeners.forEach { listener ->
                listener.onDataCollected(out)
            }
        } catch (e: Exception) {
            listeners.forEach { listener ->
                listener.onDataCollectionError(e)
            }
        }
    }

    suspend fun buildSnapshot(location: Location): LocationSnapshot {
        val trueTime = trueTimeCollector.getTrueTime()

        val loc = LocationSnapshot(
            capturedAt = trueTime,
            provider = location.provider,
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = location.altitude,
            speedMps = location.speed,
            accuracyMeters = location.accuracy,
            elapsedRealtimeAgeMillis = if (SDK_INT >= 34) location.elapsedRealtimeAgeMillis else {
                // Below API 34, age comes from the boot clock. For example, fix nanos of
                // 5_000_000_000 and a current value of 7_500_000_000 give 2_500 ms. A fix without
                // realtime nanos (0) falls back to wall-clock time, and either result is clamped
                // at zero.
                val realtimeNanos = location.elapsedRealtimeNanos
                if (realtimeNanos == 0L) {
                    (System.currentTimeMillis() - location.time).coerceAtLeast(0L)
                } else {
                    ((SystemClock.elapsedRealtimeNanos() - realtimeNanos) / 1_000_000L).coerceAtLeast(0L)
                }
            },
            isMock = if (SDK_INT >= 31) location.isMock else null,
            geofenceId = findGeofenceId(
                location.latitude,
                location.longitude
            )
        )
        return loc
    }

    /**
     * Returns the id of the first feature, in collection order, whose polygon contains the point.
     * It returns null while the index is unloaded or when nothing matches. Only a four-entry bbox
     * is used as a quick reject; any other size skips the prefilter and goes straight to the
     * polygon test. Example: lat 10, lon 20 against bbox [19, 9, 21, 11] passes and is then
     * checked ring by ring.
     */
    private fun findGeofenceId(latitude: Double, longitude: Double): String? {
        if (!locationCache.isLoaded.get()) return null
        val collection = locationCache.collection ?: return null
        for (feature in collection.features) {
            val id = feature.properties.id
            val bbox = feature.bbox
            // Bounding box is [minLon, minLat, maxLon, maxLat]
            if (bbox.size == 4) {
                val minLon = bbox[0]
                val minLat = bbox[1]
                val maxLon = bbox[2]
                val maxLat = bbox[3]
                if (latitude < minLat || latitude > maxLat || longitude < minLon || longitude > maxLon) {
                    continue
                }
            }
            val geometry = feature.geometry
            // A Polygon becomes a one-item list so both geometry kinds share the loop below; other
            // geometry types never match.
            val polygons = when (geometry) {
                is PolygonGeometry -> listOf(geometry.coordinates)
                is MultiPolygonGeometry -> geometry.coordinates
                else -> emptyList()
            }
            for (polygon in polygons) {
                // Point must lie in the outer ring and in none of the holes
                val outerRing = polygon.firstOrNull() as? List<*>
                if (outerRing != null && outerRing.isNotEmpty() &&
                    GeofenceIndex.isPointInRing(latitude, longitude, outerRing)
                ) {
                    // Rings after the first are holes; a ring that is not a list counts as no
                    // hole.
                    val insideHole = polygon.drop(1).any { hole ->
                        (hole as? List<*>)?.let { GeofenceIndex.isPointInRing(latitude, longitude, it) } ?: false
                    }
                    if (!insideHole) {
                        return id
                    }
                }
            }
        }
        return null
    }
}
