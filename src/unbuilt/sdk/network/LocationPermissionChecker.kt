/*
 * Maps the app's location permission grants to a LocationPermission level, checking fine before
 * coarse so a fine grant yields FINE even when coarse is also granted, and NONE when neither is.
 */
package sdk.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

object LocationPermissionChecker {

    fun getLocationPermission(context: Context): LocationPermission {
        return when {
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED -> LocationPermission.FINE
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED -> LocationPermission.COARSE
            else -> LocationPermission.NONE
        }
    }
}
