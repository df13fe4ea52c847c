/*
 * Holds location limits with defaults: 5000 ms maximum age, 100 m accuracy, and 1000 ms or 5 m
 * coverage spacing.
 */
package sdk.network.data.remote.model

import androidx.annotation.Keep

@Keep
data class LocationConfig(
    val maxLocationAgeMs: Long = 5000L,
    val maxAccuracyMeters: Float = 100f,
    val coverageMinIntervalMs: Long = 1000L,
    val coverageMinDistanceMeters: Float = 5f
)
