package com.ixdatra.extensions

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * 1. Collect Application Information from the Package Manager.
 *
 * @param packageName `String` The Package Name to Resolve.
 * @param flags `Number` The Collection Flags.
 *
 * @return [ApplicationInfo] of the package matching the given flags.
 */
internal fun PackageManager.getCompatApplicationInfo(
    packageName: String,
    flags: Number
): ApplicationInfo {
    // API 33 deprecates the int overload in favour of ApplicationInfoFlags, which takes a long.
    // Both branches throw NameNotFoundException for an unknown package.
    return if (Build.VERSION.SDK_INT >= 33) {
        getApplicationInfo(
            packageName,
            PackageManager.ApplicationInfoFlags.of(flags.toLong())
        )
    } else {
        // toInt drops bits above 32, so long-only flags are lost below API 33.
        @Suppress("DEPRECATION")
        getApplicationInfo(packageName, flags.toInt())
    }
}

/**
 * 1. Collect Package Information from the Package Manager.
 *
 * @param packageName `String` The Package Name to Resolve.
 * @param flags `Number` The Collection Flags.
 *
 * @return [PackageInfo] of the package matching the given flags.
 */
internal fun PackageManager.getCompatPackageInfo(
    packageName: String,
    flags: Number
): PackageInfo {
    // Same split as getCompatApplicationInfo. A missing package throws here, and
    // Context.getPackageInfo turns that into null.
    return if (Build.VERSION.SDK_INT >= 33) {
        getPackageInfo(
            packageName,
            PackageManager.PackageInfoFlags.of(flags.toLong())
        )
    } else {
        @Suppress("DEPRECATION")
        getPackageInfo(packageName, flags.toInt())
    }
}
