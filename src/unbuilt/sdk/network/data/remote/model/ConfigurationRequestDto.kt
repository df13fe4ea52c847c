/*
 * Holds a configuration request's fields: instance ID, optional operator country and coordinates,
 * standby bucket, granted permissions and SDK version.
 */
package sdk.network.data.remote.model

import androidx.annotation.Keep
import sdk.data.enums.StandbyBucket

@Keep
data class ConfigurationRequestDto(
    val instanceId: String,
    val networkOperatorCountry: String?,
    val latitude: Double?,
    val longitude: Double?,
    val standbyBucket: StandbyBucket,
    val grantedPermissions:  List<String>,
    val sdkVersion: Int
)
