/*
 * Pairs a location snapshot with an elapsed-milliseconds value in one immutable record.
 */
package sdk.network

import sdk.data.model.location.LocationSnapshot

data class LocationState(
    val snapshot: LocationSnapshot,
    val elapsedMillis: Long,
)
