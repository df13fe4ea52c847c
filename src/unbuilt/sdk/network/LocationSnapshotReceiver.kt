/*
 * Forwards each snapshot delivered through LocationCallback to LocationCollector, where it becomes
 * the last known location snapshot.
 */
package sdk.network

import sdk.data.model.location.LocationSnapshot
import sdk.network.repository.collectors.location.LocationCollector

class LocationSnapshotReceiver : LocationCallback {

    override fun onLocationSnapshot(locationSnapshot: LocationSnapshot) {
        LocationCollector.setLastKnownLocationSnapshot(locationSnapshot)
    }
}
